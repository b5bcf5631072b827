/*
 * Checks that a path is a regular file modified within the last ten minutes; any exception yields
 * false.
 */
package io.soltemex.governor

class IsRecentFile(private val governor: ConversationalGovernor) {
    operator fun invoke(path: String): Boolean {
        return try {
            val f = java.io.File(path)
            f.isFile && f.lastModified() > System.currentTimeMillis() - 10 * 60_000L
        } catch (_: Throwable) { false }
    }
}
