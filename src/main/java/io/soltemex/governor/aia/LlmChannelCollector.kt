package io.soltemex.governor.aia

/**
 * Forwards title, topic, blocks and canon unchanged to collectLlmSources.
 */
internal class LlmChannelCollector(
    private val owner: AiaDocumentEditor,
    private val clean: String,
    private val title: String,
    private val topic: String,
    private val blocks: List<SourceBlock>,
    private val canon: Boolean
) {
    // The raw text is cleaned by the owner before it is handed on
    suspend operator fun invoke(): List<SourceBlock> =
        owner.collectLlmSources(owner.clean(clean), title, topic, blocks, canon)
}
