/*
 * Lists recently changed, non-empty files with allowed extensions found directly inside a fixed
 * set of directories, skipping names with excluded prefixes. findNewSince scans each directory
 * without recursing, filters each entry and turns each match into a Found record. It then returns
 * the matches newest first, cut to a limit.
 */
package io.soltemex.util

import java.io.File

object RecentFileScanner {

    data class Found(
        val name: String,
        val path: String,
        val sizeBytes: Long,
        val lastModifiedMs: Long
    ) {
        fun displaySize(): String = "${sizeBytes}B"
    }

    /**
     * Built on first use, so the second path takes the user.home system property as it is at that
     * moment.
     */
    private val SCAN_DIRS: List<String> by lazy {
        listOf(
            "/tmp",
            "${System.getProperty("user.home")}/.soltemex/sandbox"
        )
    }

    private val ALLOWED_EXTS = setOf(
        "png", "jpg", "jpeg", "gif", "svg", "webp", "bmp",
        "docx", "pdf", "xlsx", "pptx",
        "csv", "tsv",
        "md", "txt", "json", "html", "xml", "yaml", "yml"
    )

    private val EXCLUDE_NAME_PREFIXES = listOf(
        "soltemex-", "claude-bridge-", "claude-1000-", "soltemex-server-", "soltemex-web"
    )

    fun findNewSince(sinceMs: Long, maxResults: Int = 20): List<Found> {
        // A zero or negative cutoff returns nothing instead of every file.
        if (sinceMs <= 0) return emptyList()
        val out = mutableListOf<Found>()
        for (dir in SCAN_DIRS) {
            val d = try { File(dir) } catch (e: Exception) { continue }
            if (!d.isDirectory) continue
            // A null listing or a thrown exception skips only this directory, and the scan goes on
            // with the next one.
            val files = try { d.listFiles() } catch (e: Exception) { null } ?: continue
            for (f in files) {
                if (!f.isFile) continue
                val lastModified = f.lastModified()
                // A file modified exactly at sinceMs is kept.
                if (lastModified < sinceMs) continue
                val length = f.length()
                if (length <= 0) continue
                // The extension is the text after the last dot, so "Report.PDF" matches "pdf",
                // while a name with no dot gives an empty extension and is dropped.
                val ext = f.extension.lowercase()
                if (ext !in ALLOWED_EXTS) continue
                val name = f.name
                if (EXCLUDE_NAME_PREFIXES.any { name.startsWith(it) }) continue
                out.add(
                    Found(
                        name = f.name,
                        path = f.absolutePath,
                        sizeBytes = length,
                        lastModifiedMs = lastModified
                    )
                )
            }
        }
        // Sorting comes before take, so with 30 matches and maxResults 20 the 20 newest are kept.
        return out.sortedByDescending { it.lastModifiedMs }.take(maxResults)
    }
}
