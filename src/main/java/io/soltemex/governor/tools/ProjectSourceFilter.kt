/*
 * Rejects paths containing /build/, /node_modules/ or /.gradle/ as text; a relative path beginning
 * "build/" has no leading slash and passes.
 */
package io.soltemex.governor.tools

import java.io.File

/** build, node_modules, .gradle 제외 */
private object ProjectSourceFilter {
    fun isProjectSourceFile(file: File): Boolean {
        val path = file.path
        return !path.contains("/build/") &&
            !path.contains("/node_modules/") &&
            !path.contains("/.gradle/")
    }
}
