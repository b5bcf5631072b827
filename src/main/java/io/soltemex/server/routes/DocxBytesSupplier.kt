package io.soltemex.server.routes

// 입력 본문과 형식을 DOCX 바이트로 변환한다.
class DocxBytesSupplier(
    private val html: String,
    private val theme: String
) {
    /**
     * The conversion runs on the caller's dispatcher; nothing here switches threads.
     */
    suspend fun runSuspended(scope: kotlinx.coroutines.CoroutineScope): ByteArray =
        io.soltemex.governor.aia.AiaDocxConverter.convert(html, theme)
}
