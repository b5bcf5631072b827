package io.soltemex.execution.impl

/** No-op string consumer. */
internal object NoOpStringConsumer : (String) -> Unit {
    /**
     * Text is discarded, so passing this drops every emitted string.
     */
    override fun invoke(text: String) {}
}
