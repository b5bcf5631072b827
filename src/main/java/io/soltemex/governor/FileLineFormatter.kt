package io.soltemex.governor

import io.soltemex.governor.IntegrityAnalyzer.GeneratedFile

/**
 * Formats a produced source file for the file list of a phased project blueprint:
 *
 * ```
 *    ✅ InMemoryStores.kt (142줄)
 * ```
 *
 * The filename is the last path segment (`substringAfterLast("/")`);
 * the line count counts newline characters and adds one unconditionally,
 * so an empty file reports `(1줄)`.
 */
internal object FileLineFormatter {

    /**
     * A trailing newline still adds one, so "a\nb\n" has two newlines and reports 3 lines.
     */
    fun formatFileLine(file: GeneratedFile): String {
        val fileName = file.path.substringAfterLast("/")
        val lineCount = file.content.count { it == '\n' } + 1
        return "   ✅ $fileName (${lineCount}줄)"
    }
}
