/*
 * Writes one generated file under the output directory while holding a semaphore permit. Paths
 * that resolve outside that directory are rejected, and each attempt raises either the success
 * counter or the failure counter.
 */
package io.soltemex.governor

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.slf4j.Logger

internal suspend fun writeFileToDisk(
    semaphore: Semaphore,
    outDir: String,
    file: IntegrityAnalyzer.GeneratedFile,
    written: AtomicInteger,
    logger: Logger,
    failed: AtomicInteger,
): Int {
    // The returned Int is the new written or failed count, from whichever branch ran.
    return semaphore.withPermit {
        try {
            val baseDir = File("$outDir/").canonicalPath
            // The trailing separator keeps a sibling such as out2 from passing the prefix check
            // for out.
            val basePrefix = if (baseDir.endsWith(File.separator)) baseDir else baseDir + File.separator
            // The canonical form resolves ".." and symlinks, so a path like ../x lands outside
            // basePrefix and is rejected.
            val target = File("$outDir/${file.path}").canonicalFile
            if (!target.path.startsWith(basePrefix)) {
                throw IllegalArgumentException("출력 디렉터리 밖의 경로: ${file.path}")
            }
            target.parentFile?.mkdirs()
            target.writeText(file.content)
            written.incrementAndGet()
        } catch (e: Exception) {
            logger.error("[writeAllFilesToDisk] 쓰기 실패: ${file.path}: ${e.message}")
            failed.incrementAndGet()
        }
    }
}
