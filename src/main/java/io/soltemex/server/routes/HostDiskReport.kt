/*
 * Builds a plain-text disk usage report from two sources: live drive totals from
 * HostDiskScanner.overview() and the latest cached scan from HostDiskScanner.status(). reportText
 * first waits a bounded time for a running scan, then writes the drive totals. If there is no
 * scan, it stops after a status line. Otherwise it adds the scan's age, the largest folders, large
 * files and cleanup candidates, and fixed guidance text. Each folder and file path is checked on
 * disk again, so items deleted since the scan are left out.
 */
package io.soltemex.server.routes

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * One compact text report of what is filling the home drive, built from the
 * cached disk scan plus live drive totals.
 */
object HostDiskReport {

    /** How long a call may wait for an in-flight scan before answering partial. */
    private const val WAIT_MS = 40_000L

    /**
     * The pattern has no year and uses the server's default time zone, so times read as local
     * month-day clock times.
     */
    private val timeFmt = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault())

    fun reportText(): String {
        var st = HostDiskScanner.status()
        // Wait (bounded) while a scan is running and there is no finished
        // result yet, or the running scan is live.
        val start = System.currentTimeMillis()
        // Polls once a second while a scan runs and there is either no result or a live one. A
        // call therefore blocks for at most about 41 seconds; when no scan is running it goes on
        // at once.
        while (st.running && (st.scan == null || st.live) && System.currentTimeMillis() - start < WAIT_MS) {
            Thread.sleep(1_000)
            st = HostDiskScanner.status()
        }
        // Drive totals are read after the wait, so they are current when the report is built.
        val ov = HostDiskScanner.overview()
        val scan = st.scan

        val sb = StringBuilder()
        sb.appendLine("DRIVE ${ov.drive}: total ${human(ov.totalBytes)}, used ${human(ov.usedBytes)}, free ${human(ov.freeBytes)} (measured now)")

        if (scan == null) {
            sb.appendLine(
                if (st.running) {
                    "SCAN running (${st.done}/${st.total} top folders, now: ${st.current}). " +
                        "Tell the user soltemex is scanning the disk and to ask again in a few minutes. " +
                        "Do NOT run du or a recursive search yourself."
                } else {
                    "SCAN not available${st.error?.let { ": $it" } ?: ""}."
                }
            )
            // trimEnd drops the trailing newline that appendLine leaves.
            return sb.toString().trimEnd()
        }

        // Whole minutes, rounded down: 150,000 ms gives 2. The value is clamped to 0 if finishedAt
        // lies in the future.
        val ageMin = ((System.currentTimeMillis() - scan.finishedAt) / 60_000).coerceAtLeast(0)
        sb.appendLine(
            "SCAN of ${scan.root} finished ${timeFmt.format(Instant.ofEpochMilli(scan.finishedAt))} " +
                "($ageMin min ago)${if (scan.partial) ", partial (time limit reached — some folders may be larger)" else ""}" +
                (if (st.running) "; a fresh scan is running now" else "")
        )
        sb.appendLine("Same data as the System Management > Disk screen. Sizes are from the scan, not measured now.")
        sb.appendLine()

        sb.appendLine("LARGEST FOLDERS (2 levels under ${scan.root}):")
        // List only folders that still exist, largest first.
        val rows = mutableListOf<Pair<HostDiskNode, Int>>()
        // Lists up to 12 top-level folders, each followed by up to 5 of its children, so at most
        // 72 rows. A null children list adds no child rows.
        scan.tree.filter { File(it.path).exists() }.sortedByDescending { it.sizeBytes }.take(12).forEach { n ->
            rows += n to 0
            n.children?.filter { File(it.path).exists() }
                ?.sortedByDescending { it.sizeBytes }?.take(5)
                ?.forEach { rows += it to 1 }
        }
        rows.forEach { (n, depth) ->
            sb.appendLine("  ${"  ".repeat(depth)}${human(n.sizeBytes).padStart(9)}  ${n.path}")
        }

        // Findings are reported only while the file still exists.
        val findings = scan.findings.filter { File(it.path).exists() }
        if (findings.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("LARGE FILES and OLD INSTALLERS:")
            findings.sortedByDescending { it.sizeBytes }.take(30).forEach { f ->
                val kind = if (f.reason == "installer") "installer, 30+ days old" else "large file"
                sb.appendLine("  ${human(f.sizeBytes).padStart(9)}  ${f.path}  (last modified ${f.lastModified.take(10)}, $kind)")
            }
            // Counts every vanished finding, not only those among the 30 listed.
            val gone = scan.findings.size - findings.size
            if (gone > 0) sb.appendLine("  ($gone file(s) from the scan no longer exist and are not listed)")
        }

        if (scan.cleanTargets.isNotEmpty()) {
            sb.appendLine()
            sb.appendLine("CLEANUP CANDIDATES:")
            scan.cleanTargets.forEach { c ->
                sb.appendLine("  ${human(c.sizeBytes).padStart(9)}  ${c.id}: ${c.path} — ${c.criteria}, ${c.fileCount} file(s)")
            }
        }

        sb.appendLine()
        sb.append(
            "Use these results to answer. Do NOT run du / Get-ChildItem -Recurse / find over the home folder or drives. " +
                "Virtual disks (.vhdx, .vdi, .vmdk) and WSL disks belong to virtual machines — never suggest deleting them " +
                "without saying so; for WSL disks suggest compacting instead."
        )
        return sb.toString().trimEnd()
    }

    /**
     * Uses binary units: 3,221,225,472 bytes gives "3.0 GB". Sizes below 1 MiB show as KB, so
     * 1,536 bytes gives "2 KB". Formatting uses the default locale's decimal separator.
     */
    private fun human(b: Long): String = when {
        b >= 1L shl 30 -> "%.1f GB".format(b / 1073741824.0)
        b >= 1L shl 20 -> "%.0f MB".format(b / 1048576.0)
        else -> "%.0f KB".format(b / 1024.0)
    }
}
