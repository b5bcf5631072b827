package io.soltemex.server.routes

// HTML 과 CSS 로부터 PPTX 바이트를 만든다.
class PptxBytesSupplier(
    private val html: String,
    private val css: String
) {
    /**
     * Converts on the caller's dispatcher; html and css pass through unchanged.
     */
    suspend fun runSuspended(scope: kotlinx.coroutines.CoroutineScope): ByteArray =
        io.soltemex.governor.aia.AiaPptxConverter.convert(html, css)
}
