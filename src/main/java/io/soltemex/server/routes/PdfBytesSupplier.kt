package io.soltemex.server.routes

// slides 여부에 따라 두 변환 중 하나로 PDF 바이트를 만든다.
class PdfBytesSupplier(
    private val slides: Boolean,
    private val html: String,
    private val css: String
) {
    suspend fun runSuspended(scope: kotlinx.coroutines.CoroutineScope): ByteArray {
        // The same html and css reach either renderer; only slides decides which one runs.
        return if (slides) {
            io.soltemex.governor.aia.PdfRenderer.renderSlidesPdf(html, css)
        } else {
            io.soltemex.governor.aia.PdfRenderer.printPdf(html, css)
        }
    }
}
