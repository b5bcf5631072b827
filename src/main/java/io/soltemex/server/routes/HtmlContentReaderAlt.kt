package io.soltemex.server.routes

import kotlin.io.path.readText

// path 의 파일 내용을 UTF-8 텍스트로 읽는다.
class HtmlContentReaderAlt(
    private val path: java.nio.file.Path
) {
    suspend fun runSuspended(scope: kotlinx.coroutines.CoroutineScope): String {
        // Blocks the calling thread for the read; no dispatcher switch occurs here.
        return path.readText()
    }
}
