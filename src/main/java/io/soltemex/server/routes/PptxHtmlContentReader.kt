package io.soltemex.server.routes

import kotlin.io.path.readText

// PPTX 변환에 쓸 HTML 본문을 path 에서 UTF-8 텍스트로 읽는다.
class PptxHtmlContentReader(
    private val path: java.nio.file.Path
) {
    suspend fun runSuspended(scope: kotlinx.coroutines.CoroutineScope): String {
        // Reads the whole file as UTF-8; a missing file throws NoSuchFileException.
        return path.readText()
    }
}
