/*
 * Starts one IO coroutine per generated file and waits for all of them. The shared semaphore caps
 * how many write at once, and the two shared counters tally outcomes. The result is the list of
 * counter values each write returned.
 */
package io.soltemex.governor

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import org.slf4j.Logger

private suspend fun CoroutineScope.writeAllFilesToDiskAsync(
    files: List<IntegrityAnalyzer.GeneratedFile>,
    semaphore: Semaphore,
    outDir: String,
    written: AtomicInteger,
    logger: Logger,
    failed: AtomicInteger,
) = files.map { file ->
    async(Dispatchers.IO) { writeFileToDisk(semaphore, outDir, file, written, logger, failed) }
}.awaitAll()
