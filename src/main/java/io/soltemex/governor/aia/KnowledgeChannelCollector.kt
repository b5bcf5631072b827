/*
 * Wraps one query so that calling it runs the owner's collectKnowledgeSources.
 */
package io.soltemex.governor.aia

internal class KnowledgeChannelCollector(
    private val owner: AiaDocumentEditor,
    private val q: String
) {
    suspend operator fun invoke(): List<SourceBlock> = owner.collectKnowledgeSources(q)
}
