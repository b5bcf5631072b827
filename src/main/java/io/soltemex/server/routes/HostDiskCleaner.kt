package io.soltemex.server.routes

import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object HostDiskCleaner {

    /**
     * A missing os.name gives an empty string, which matches neither check, so the freedesktop
     * trash branch runs.
     */
    private val os = (System.getProperty("os.name") ?: "").lowercase()
    private val isWin = os.contains("win")
    private val isMac = os.contains("mac") || os.contains("darwin")

    fun clean(req: HostDiskCleanRequest): HostDiskCleanResult {
        val freeBefore = HostDiskScanner.overview().freeBytes

        // Only paths found by the disk scan are moved to the trash; every other path is refused.
        val known = HostDiskScanner.findingPaths()
        // Blank entries are dropped and duplicates removed, so a path is never trashed or reported
        // twice.
        val requested = req.files.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val trashable = requested.filter { it in known }
        val fromFinding =
            if (trashable.isEmpty()) emptyList() else TrashTool.trashAll(trashable)
        val refused = requested.filter { it !in known }
            .map {
                TrashRow(
                    status = "REFUSED", path = it, bytes = 0L,
                    detail = "not in the disk scan results"
                )
            }
        val files = fromFinding + refused

        // Fixed clean targets, each handled by id.
        val targets = req.targets.distinct().map { target ->
            when (target) {
                "soltemexLogs" -> deleteOld(target, HostDiskScanner.getLogsDir(), maxAgeMs = HostDiskScanner.LOG_AGE_MS)
                "temp" -> deleteOld(target, HostDiskScanner.getTempDir(), maxAgeMs = HostDiskScanner.TEMP_AGE_MS)
                "recycle" -> emptyRecycleBin()
                else -> HostCleanTargetResult(target, 0, 0, 0, "unknown target")
            }
        }

        // Refresh the scanner's clean targets after cleaning; failures are ignored.
        if (targets.isNotEmpty()) runCatching { HostDiskScanner.refreshCleanTargets() }

        return HostDiskCleanResult(files, targets, freeBefore, HostDiskScanner.overview().freeBytes)
    }

    /** Deletes entries under [root] (bottom-up) last modified before now minus [maxAgeMs]; failed deletions count as skipped. */
    private fun deleteOld(target: String, root: File, maxAgeMs: Long): HostCleanTargetResult {
        if (!root.isDirectory) return HostCleanTargetResult(target, 0, 0, 0)
        // For soltemexLogs, 7 × 86,400,000 = 604,800,000 ms, so anything untouched for a week
        // qualifies.
        val cutoff = System.currentTimeMillis() - maxAgeMs
        var files = 0; var bytes = 0L; var skipped = 0
        // Symlinked directories are not entered, so the walk stays under root. Bottom-up order
        // deletes children before their directory; a directory that still has entries fails to
        // delete and counts as skipped. The root itself stays.
        root.walkBottomUp().onEnter { !Files.isSymbolicLink(it.toPath()) }.filter { it != root && it.lastModified() < cutoff }.forEach { f ->
            val size = f.length()
            if (runCatching { Files.delete(f.toPath()) }.isSuccess) { files++; bytes += size } else skipped++
        }
        return HostCleanTargetResult(target, files, bytes, skipped)
    }

    /** Empties the OS recycle bin / trash. */
    private fun emptyRecycleBin(): HostCleanTargetResult {
        return try {
            when {
                isWin -> {
                    // Counts the items and their sizes, clears the bin only if it has items, then reports "DONE<tab>count<tab>bytes".
                    val script = buildString {
                        append("[Console]::OutputEncoding=[Text.Encoding]::UTF8; ")
                        // Any error stops the script before the DONE line is written, which routes
                        // to the error branch.
                        append("\$ErrorActionPreference='Stop'; ")
                        append("\$s=0; \$n=0; ")
                        append("(New-Object -ComObject Shell.Application).NameSpace(10).Items() | ForEach-Object { ")
                        append("\$s += [int64]\$_.ExtendedProperty('Size'); \$n++ }; ")
                        append("if (\$n -gt 0) { Clear-RecycleBin -Force }; ")
                        append("Write-Output \"DONE`t\$n`t\$s\"")
                    }
                    // -EncodedCommand takes Base64 of UTF-16LE text, so no shell escaping is needed.
                    val encoded = Base64.getEncoder()
                        .encodeToString(script.toByteArray(Charsets.UTF_16LE))
                    val (code, out) = run(
                        listOf(
                            "powershell", "-NoProfile", "-NonInteractive",
                            "-EncodedCommand", encoded
                        )
                    )
                    // For "DONE\t3\t1048576" this yields 3 items and 1,048,576 bytes; a
                    // non-numeric field becomes 0.
                    val done = out.lines().firstOrNull { it.startsWith("DONE\t") }?.split('\t')
                    if (code == 0 && done != null) {
                        HostCleanTargetResult("recycle", done[1].trim().toIntOrNull() ?: 0, done[2].trim().toLongOrNull() ?: 0, 0)
                    } else {
                        val errLine = out.lines().lastOrNull { it.isNotBlank() }.orEmpty()
                        HostCleanTargetResult("recycle", 0, 0, 0, errLine.take(200))
                    }
                }
                isMac -> {
                    val (code, out) = run(listOf("osascript", "-e", "tell application \"Finder\" to empty trash"))
                    if (code == 0) HostCleanTargetResult("recycle", 0, 0, 0)
                    else HostCleanTargetResult("recycle", 0, 0, 0, out.take(200))
                }
                else -> {
                    // freedesktop Trash: Trash/files/* + info metadata.
                    val base = File(System.getProperty("user.home"), ".local/share/Trash")
                    // An age of 0 puts the cutoff at now, so every entry qualifies; the counts
                    // come only from this pass.
                    val r = deleteOld("recycle", File(base, "files"), maxAgeMs = 0)
                    // Whatever the walk left, such as symlinked directories or failed deletions,
                    // is removed here without being counted.
                    File(base, "files").listFiles()?.forEach { deleteNoFollow(it) }
                    File(base, "info").listFiles()?.forEach { it.delete() }
                    r
                }
            }
        } catch (e: Exception) {
            HostCleanTargetResult("recycle", 0, 0, 0, e.message ?: e::class.simpleName)
        }
    }

    /** Deletes [f]; directories are emptied first, but symbolic links are removed, not followed. */
    private fun deleteNoFollow(f: File) {
        if (!Files.isSymbolicLink(f.toPath()) && f.isDirectory) f.listFiles()?.forEach { deleteNoFollow(it) }
        f.delete()
    }

    private fun run(cmd: List<String>): Pair<Int, String> {
        val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
        // Output is read on a separate thread while waiting, so the child never blocks on a full pipe.
        var out = ""
        val reader = thread(isDaemon = true) { out = p.inputStream.bufferedReader().readText() }
        // Gives up and kills the process after 10 minutes.
        if (!p.waitFor(10, TimeUnit.MINUTES)) {
            p.destroyForcibly()
            // An exit code of -1 marks the timeout.
            return -1 to "timed out"
        }
        reader.join()
        return p.exitValue() to out
    }
}
