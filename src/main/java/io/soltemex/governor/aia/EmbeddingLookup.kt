package io.soltemex.governor.aia

import io.soltemex.governor.ConversationSession2

/**
 * Looks up numeric values for a string. On cache miss, resolves a page, collects
 * the numeric list from it, and caches the result.
 */
private class EmbeddingLookup(
    private val cache: HashMap<String, List<Double>>,
    private val owner: AiaDocumentEditor,
    private val session: ConversationSession2
) : (String) -> List<Double> {
    /**
     * Returns the values for the given key.
     *
     * @param key The anchor string.
     * @return The numeric values.
     */
    fun lookup(key: String): List<Double> =
        cache.getOrPut(key) {
            // Computed only on a miss; a throwing resolve leaves nothing cached, so the next
            // lookup retries.
            val page = AiaDocumentEditor.resolvePath(owner, session, key)
            AmountNormalizer.collectValues(page, session.lastError)
        }

    /**
     * Lets the instance be passed wherever a (String) -> List<Double> is expected.
     */
    override fun invoke(key: String): List<Double> = lookup(key)
}
