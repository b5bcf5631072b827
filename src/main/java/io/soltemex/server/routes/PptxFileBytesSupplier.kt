/*
 * Turns the file at path into PPTX bytes by passing it to AiaPptxConverter.
 */
package io.soltemex.server.routes

// path 의 파일을 PPTX 바이트로 변환한다.
class PptxFileBytesSupplier(
    private val path: java.nio.file.Path
) {
    suspend fun runSuspended(scope: kotlinx.coroutines.CoroutineScope): ByteArray {
        val template = path.toFile()
        // Passing a File picks a different convert overload from the HTML-and-CSS one.
        return io.soltemex.governor.aia.AiaPptxConverter.convert(template)
    }
}
