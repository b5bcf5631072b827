package io.soltemex.server.routes

// 부속 자산을 산출물 파일의 형제 경로에 저장한다.
class SiblingFileWriter(
    private val path: java.nio.file.Path,
    private val name: String,
    private val bytes: ByteArray
) {
    suspend fun runSuspended(scope: kotlinx.coroutines.CoroutineScope) {
        // Swaps the last element of path for name; with no parent, name alone is used.
        val sibling = path.resolveSibling(name)
        // Creates the file or truncates an existing one, so a rerun replaces earlier bytes.
        java.nio.file.Files.write(sibling, bytes)
    }
}
