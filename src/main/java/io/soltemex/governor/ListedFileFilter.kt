/*
 * Decides whether a file under root is listed, excluding root itself and anything inside .git,
 * node_modules, build or mounts.
 */
package io.soltemex.governor

import java.io.File

private class ListedFileFilter(private val root: File) {
    fun isListedFile(f: File): Boolean {
        if (f == root) return false
        if (f.path.contains("/.git/")) return false
        if (f.path.contains("/node_modules/")) return false
        if (f.path.contains("/build/")) return false
        // Matches a directory named mounts itself as well as files beneath one.
        if (f.path.contains("/mounts/") || f.name == "mounts") return false
        return true
    }
}
