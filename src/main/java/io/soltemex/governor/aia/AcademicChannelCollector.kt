/*
 * Wraps one query so that calling it runs the owner's searchWeb2, returning blocks and references.
 */
package io.soltemex.governor.aia

internal class AcademicChannelCollector(
    private val owner: AiaDocumentEditor,
    private val q: String
) {
    suspend operator fun invoke(): Pair<List<SourceBlock>, List<SourceRef>> = owner.searchWeb2(q)
}
