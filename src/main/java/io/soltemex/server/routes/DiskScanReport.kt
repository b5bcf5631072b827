package io.soltemex.server.routes

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The disk-scan briefing soltemex's main LLM reads when the user asks about disk space.
 *
 * This function only waits a bounded time for a running scan and then renders the result.
 * It never walks the disk itself, so soltemex answers from the same data the
 * System Management > Disk screen shows.
 */
object DiskScanReport {

    /** Longest the chat will wait for an in-flight scan before answering with what exists. */
    private const val SCAN_WAIT_LIMIT_MS = 40_000L

    /**
     * Uses the server's default zone and has no year.
     */
    private val TIMESTAMP_FORMAT: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())

    /**
     * Renders the briefing. Blocks at most [SCAN_WAIT_LIMIT_MS] to let a scan that is
     * already running finish; it never starts one. Scanned paths are only checked for existence.
     *
     * @return multi-line text.
     */
    fun buildReport(): String {
        var status = HostDiskScanner2.getStatus()
        val start = System.currentTimeMillis()
        // Waits only while a scan runs and there is either no result yet or the result is still
        // live. A finished earlier scan is answered at once. Polls once a second, so the wait can
        // overrun the 40 s limit by up to one sleep plus a status call.
        while (status.running && (status.scan == null || status.live)
            && System.currentTimeMillis() - start < SCAN_WAIT_LIMIT_MS) {
            Thread.sleep(1000)
            status = HostDiskScanner2.getStatus()
        }

        // Read after the wait, so drive totals are current whatever the scan's age.
        val overview = HostDiskScanner2.readDiskOverview()
        val scan = status.scan

        return buildString {
            append("DRIVE ").append(overview.drive).append(": total ").append(formatBytes(overview.totalBytes))
            append(", used ").append(formatBytes(overview.usedBytes))
            append(", free ").append(formatBytes(overview.freeBytes))
            append(" (measured now)")
            append('\n')

            if (scan == null) {
                append(
                    when {
                        status.running ->
                            "SCAN running (${status.done}/${status.total} top folders, now: ${status.current}). " +
                                "Tell the user soltemex is scanning the disk and to ask again in a few minutes. " +
                                "Do NOT run du or a recursive search yourself."
                        status.error != null -> "SCAN not available: ${status.error}."
                        else -> "SCAN not available."
                    }
                )
                append('\n')
                // Leaves only the builder lambda, so the drive line above is still returned,
                // trimmed.
                return@buildString
            }

            // Clamped at zero so a finishedAt later than this machine's clock never shows a
            // negative age.
            val ageMin = ((System.currentTimeMillis() - scan.finishedAt) / 60_000).coerceAtLeast(0)
            append(
                "SCAN of ${scan.root} finished ${TIMESTAMP_FORMAT.format(Instant.ofEpochMilli(scan.finishedAt))} " +
                    "($ageMin min ago)" +
                    (if (scan.partial) ", partial (time limit reached — some folders may be larger)" else "") +
                    (if (status.running) "; a fresh scan is running now" else "")
            )
            append('\n')
            append("Same data as the System Management > Disk screen. Sizes are from the scan, not measured now.")
            append('\n')

            // Largest folders, with their heaviest children.
            append('\n')
            append("LARGEST FOLDERS (2 levels under ").append(scan.root).append("):")
            append('\n')
            val rows = mutableListOf<Pair<HostDiskNode, Int>>()
            // Up to 12 existing top folders, each followed by up to 5 existing children (null
            // children counts as none). Indent 0 marks a top folder and 1 marks a child.
            for (top in scan.tree.filter { File(it.path).exists() }.sortedByDescending { it.sizeBytes }.take(12)) {
                rows.add(top to 0)
                for (child in (top.children ?: emptyList())
                    .filter { File(it.path).exists() }
                    .sortedByDescending { it.sizeBytes }
                    .take(5)) {
                    rows.add(child to 1)
                }
            }
            for ((node, indent) in rows) {
                // Sizes are right-aligned in 9 columns so paths line up, e.g. "  1.5 GB" and "
                // 512 MB".
                append("  ".repeat(indent + 1)).append(formatBytes(node.sizeBytes).padStart(9)).append("  ").append(node.path)
                append('\n')
            }

            // Large files and installers. Findings are re-checked at read time: the scan
            // may be old and some of those files may already be gone.
            val liveFindings = scan.findings.filter { File(it.path).exists() }
            if (liveFindings.isNotEmpty()) {
                append('\n')
                append("LARGE FILES and OLD INSTALLERS:")
                append('\n')
                for (f in liveFindings.sortedByDescending { it.sizeBytes }.take(30)) {
                    // Any reason other than "installer" is labelled as a large file.
                    val why = if (f.reason == "installer") "installer, 30+ days old" else "large file"
                    append("  ").append(formatBytes(f.sizeBytes).padStart(9)).append("  ").append(f.path)
                    append("  (last modified ").append(f.lastModified.take(10)).append(", ").append(why).append(")")
                    append('\n')
                }
                // Counts findings dropped because their file no longer exists.
                val gone = scan.findings.size - liveFindings.size
                if (gone > 0) {
                    append("  (").append(gone).append(" file(s) from the scan no longer exist and are not listed)")
                    append('\n')
                }
            }

            // Cleanup candidates found by the scan.
            if (scan.cleanTargets.isNotEmpty()) {
                append('\n')
                append("CLEANUP CANDIDATES:")
                append('\n')
                for (t in scan.cleanTargets) {
                    append("  ").append(formatBytes(t.sizeBytes).padStart(9)).append("  ")
                        .append(t.id).append(": ").append(t.path).append(" — ")
                        .append(t.criteria).append(", ").append(t.fileCount).append(" file(s)")
                    append('\n')
                }
            }

            append('\n')
            append("Use these results to answer. Do NOT run du / Get-ChildItem -Recurse / find over the home folder or drives. ")
            append("Virtual disks (.vhdx, .vdi, .vmdk) and WSL disks belong to virtual machines — never suggest deleting them without saying so; for WSL disks suggest compacting instead.")
        }.trimEnd()
    }

    /**
     * Uses binary units and the default locale: 1_610_612_736 gives "1.5 GB", 5_242_880 gives "5
     * MB", and 100 bytes gives "0 KB".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1_073_741_824L -> "%.1f GB".format(bytes / 1_073_741_824.0)
        bytes >= 1_048_576L -> "%.0f MB".format(bytes / 1_048_576.0)
        else -> "%.0f KB".format(bytes / 1024.0)
    }
}
