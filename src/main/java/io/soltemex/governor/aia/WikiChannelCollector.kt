/*
 * Wraps one query and topic so that calling it runs the owner's searchWikipedia.
 */
package io.soltemex.governor.aia

internal class WikiChannelCollector(
    private val owner: AiaDocumentEditor,
    private val q: String,
    private val t: String
) {
    suspend operator fun invoke(): Pair<List<SourceBlock>, List<SourceRef>> = owner.searchWikipedia(q, t)
}
