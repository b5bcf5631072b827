package io.soltemex.server.routes

// 부속 자산을 산출물 파일의 형제 경로에 저장한다.
class SiblingFileWriterAlt(
    private val path: java.nio.file.Path,
    private val name: String,
    private val bytes: ByteArray
) {
    suspend fun runSuspended(scope: kotlinx.coroutines.CoroutineScope) {
        val sibling = path.resolveSibling(name)
        // Creates or truncates the sibling file, overwriting any earlier content at that name.
        java.nio.file.Files.write(sibling, bytes)
    }
}
