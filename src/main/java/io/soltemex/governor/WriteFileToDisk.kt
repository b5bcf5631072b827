package io.soltemex.governor

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.slf4j.Logger

internal suspend fun writeFileToDisk(
    savedSemaphore: Semaphore,
    savedDir: String,
    savedFile: IntegrityAnalyzer.GeneratedFile,
    savedWritten: AtomicInteger,
    savedLogger: Logger,
    savedFailed: AtomicInteger,
): Int {
    return savedSemaphore.withPermit {
        try {
            // Canonical paths resolve ".." and symlinks; the trailing separator stops a sibling
            // such as /tmp/out2/x from passing a check against /tmp/out.
            val baseDir = File("$savedDir/").canonicalPath
            val basePrefix = if (baseDir.endsWith(File.separator)) baseDir else baseDir + File.separator
            val target = File("$savedDir/${savedFile.path}").canonicalFile
            if (!target.path.startsWith(basePrefix)) {
                throw IllegalArgumentException("출력 디렉터리 밖의 경로: ${savedFile.path}")
            }
            target.parentFile?.mkdirs()
            target.writeText(savedFile.content)
            savedWritten.incrementAndGet()
        } catch (e: Exception) {
            savedLogger.error("[writeAllFilesToDisk] 쓰기 실패: ${savedFile.path}: ${e.message}")
            savedFailed.incrementAndGet()
        }
    }
}
