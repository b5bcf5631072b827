package io.soltemex.governor

/**
 * Adds extracted knowledge content terms into governor.knowledgeTerms.
 */
internal class KnowledgeTermsCollector(
    private val governor: ConversationalGovernor
) : (Set<String>) -> Unit {
    /**
     * Terms are added to the governor's collection and are never removed here.
     */
    override fun invoke(terms: Set<String>): Unit { governor.knowledgeTerms().addAll(terms) }
}
