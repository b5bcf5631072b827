package io.soltemex.server.routes

import kotlin.io.path.readText

// path 의 파일 내용을 UTF-8 텍스트로 읽는다.
class HtmlContentReader(
    private val path: java.nio.file.Path
) {
    suspend fun runSuspended(scope: kotlinx.coroutines.CoroutineScope): String {
        // Reads the whole file at once; a missing file throws NoSuchFileException.
        return path.readText()
    }
}
