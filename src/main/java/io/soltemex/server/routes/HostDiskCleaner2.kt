/*
 * Frees host disk space in two independent passes. Requested files are moved to the trash only
 * when they exactly match paths from the latest disk scan, and named targets (the log directory,
 * the temp directory and the recycle bin) are purged. Free space is read before and after so
 * callers can see the difference. After any target is cleaned, the scanner's clean-target state is
 * refreshed. Recycle-bin commands go through a shared process helper with a ten-minute limit.
 */
package io.soltemex.server.routes

import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * Host disk cleaner.
 *
 * Trashes only files that the disk scan reported:
 * - [HostDiskScanner2.getFindingPaths] points are forwarded to [TrashTool.trashAll]
 * - clean targets delete files older than 7 days / 1 day or empty the recycle bin
 */
object HostDiskCleaner2 {
    /**
     * If os.name is missing it becomes an empty string, so both flags are false and the
     * freedesktop branch is used.
     */
    private val osName = (System.getProperty("os.name") ?: "").lowercase()
    private val isWindows = osName.contains("win")
    private val isMac = osName.contains("mac") || osName.contains("darwin")

    fun clean(request: HostDiskCleanRequest): HostDiskCleanResult {
        val before = HostDiskScanner2.readDiskOverview().freeBytes
        val availablePoints = HostDiskScanner2.getFindingPaths()
        // Entries are trimmed before duplicates are removed, so " /a " and "/a" count once, and
        // blank entries are dropped.
        val requestedFiles = request.files.map { it.trim() }.filter { it.isNotEmpty() }.distinct()

        // Matching is an exact string comparison, so any path not listed verbatim by the scan is
        // reported as REFUSED with size 0 and is never touched.
        val (known, unknown) = requestedFiles.partition { it in availablePoints }
        val trashRows = (if (known.isEmpty()) emptyList() else TrashTool.trashAll(known)) +
            unknown.map { path -> TrashRow("REFUSED", path, 0, "not in the disk scan results") }

        // Each repeated target name is handled once, and an unrecognised name yields a zero result
        // with a note instead of an error.
        val targetResults = request.targets.distinct().map { target ->
            when (target) {
                "soltemexLogs" -> cleanOldFiles(target, HostDiskScanner2.getLogDirectory(), ageMillis = 7L * 24 * 3600 * 1000)
                "temp" -> cleanOldFiles(target, HostDiskScanner2.getTempDirectory(), ageMillis = 24L * 3600 * 1000)
                "recycle" -> emptyRecycleBin()
                else -> HostCleanTargetResult(target = target, deletedCount = 0, freedBytes = 0, failedCount = 0, note = "unknown target")
            }
        }

        // Refresh the scan state after cleaning targets; failures are ignored
        if (targetResults.isNotEmpty()) {
            runCatching { HostDiskScanner2.updateCleanTargets() }
        }

        return HostDiskCleanResult(
            trash = trashRows,
            targets = targetResults,
            beforeFreeBytes = before,
            afterFreeBytes = HostDiskScanner2.readDiskOverview().freeBytes
        )
    }

    /** Deletes files under [dir] whose last-modified time is older than [ageMillis]. Errors are counted, not fatal. */
    private fun cleanOldFiles(target: String, dir: File, ageMillis: Long): HostCleanTargetResult {
        if (!dir.isDirectory) return HostCleanTargetResult(target, 0, 0, 0)
        // With the seven-day age, a file modified eight days ago falls below the cutoff and is
        // deleted, while one modified six days ago is kept.
        val cutoff = System.currentTimeMillis() - ageMillis
        var deleted = 0
        var freed = 0L
        var failed = 0
        // onEnter keeps the walk out of symlinked directories, and only regular files are deleted,
        // so the directories themselves remain.
        dir.walkBottomUp()
            .onEnter { !Files.isSymbolicLink(it.toPath()) }
            .filter { it.isFile && it.lastModified() < cutoff }
            .forEach { file ->
                val size = file.length()
                // The size is read before deletion, and a failed delete adds to failed without
                // adding to freed.
                if (runCatching { Files.delete(file.toPath()) }.isSuccess) {
                    deleted++
                    freed += size
                } else {
                    failed++
                }
            }
        return HostCleanTargetResult(target, deleted, freed, failed)
    }

    private fun emptyRecycleBin(): HostCleanTargetResult {
        return try {
            when {
                isWindows -> emptyRecycleBinWindows()
                isMac -> {
                    val script = "tell application \"Finder\" to empty trash"
                    val (code, out) = runProcess(listOf("osascript", "-e", script))
                    // On success the counts are zero because Finder reports no totals; on failure
                    // the note holds the first 200 characters of output.
                    if (code == 0) HostCleanTargetResult("recycle", 0, 0, 0)
                    else HostCleanTargetResult("recycle", 0, 0, 0, out.take(200))
                }
                else -> {
                    // freedesktop trash directory
                    val trash = File(System.getProperty("user.home"), ".local/share/Trash")
                    // An age of 0 makes every regular file eligible, which produces the counts.
                    // The passes that follow remove the leftover directories and links without
                    // following them, then the info metadata.
                    val result = cleanOldFiles("recycle", File(trash, "files"), ageMillis = 0)
                    File(trash, "files").listFiles()?.forEach { deleteNoFollow(it) }
                    File(trash, "info").listFiles()?.forEach { it.delete() }
                    result
                }
            }
        } catch (e: Exception) {
            // Any exception becomes a zero result whose note is the message, or the exception's
            // class name if there is no message.
            HostCleanTargetResult("recycle", 0, 0, 0, e.message ?: e::class.simpleName)
        }
    }

    private fun emptyRecycleBinWindows(): HostCleanTargetResult {
        // The script totals the Size of the recycle bin items and runs Clear-RecycleBin only when
        // there are items. It then prints a tab-separated DONE line with the count and the bytes.
        val script = "[Console]::OutputEncoding=[Text.Encoding]::UTF8; " +
            "\$ErrorActionPreference='Stop'; " +
            "\$s=0; \$n=0; " +
            "(New-Object -ComObject Shell.Application).NameSpace(10).Items() | ForEach-Object { " +
            "\$s += [int64]\$_.ExtendedProperty('Size'); \$n++ }; " +
            "if (\$n -gt 0) { Clear-RecycleBin -Force }; " +
            "Write-Output \"DONE`t\$n`t\$s\""
        // -EncodedCommand expects Base64 of UTF-16LE text, which keeps the script's quotes and
        // dollar signs out of command-line parsing.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        val (code, out) = runProcess(listOf("powershell", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded))
        // For example, "DONE\t3\t4096" splits into DONE, 3 and 4096, giving deletedCount 3 and
        // freedBytes 4096.
        val done = out.lines().firstOrNull { it.startsWith("DONE\t") }?.split('\t')
        return if (code == 0 && done != null) {
            HostCleanTargetResult(
                target = "recycle",
                deletedCount = done[1].trim().toIntOrNull() ?: 0,
                freedBytes = done[2].trim().toLongOrNull() ?: 0,
                failedCount = 0
            )
        } else {
            HostCleanTargetResult("recycle", 0, 0, 0, out.lines().lastOrNull { it.isNotBlank() }.orEmpty().take(200))
        }
    }

    /** Deletes [f]; directories are emptied first, but symbolic links are removed, not followed. */
    private fun deleteNoFollow(f: File) {
        // The symlink check must come first because isDirectory follows links and would recurse
        // into the link's target.
        if (!Files.isSymbolicLink(f.toPath()) && f.isDirectory) f.listFiles()?.forEach { deleteNoFollow(it) }
        f.delete()
    }

    private fun runProcess(command: List<String>): Pair<Int, String> {
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // Reading the merged output on a separate thread while waiting drains the pipe, so the
        // child cannot stall on a full buffer.
        var output = ""
        val reader = Thread { output = process.inputStream.bufferedReader().readText() }
        reader.isDaemon = true
        reader.start()
        // On timeout the process is killed and -1 is returned without waiting for the reader
        // thread.
        if (!process.waitFor(10, TimeUnit.MINUTES)) {
            process.destroyForcibly()
            return -1 to "timed out"
        }
        reader.join()
        return process.exitValue() to output
    }
}
