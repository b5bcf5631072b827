package io.soltemex.server.routes

import kotlin.io.path.readText

// path 의 파일 내용을 UTF-8 텍스트로 읽는다.
class HtmlContentReaderCopy(
    private val path: java.nio.file.Path
) {
    suspend fun runSuspended(scope: kotlinx.coroutines.CoroutineScope): String {
        // Decodes as UTF-8 by default and loads the entire file into memory.
        return path.readText()
    }
}
