/*
 * Reports true only for strings with two or more slashes or backslashes that name an existing
 * file; any exception from the check gives false.
 */
package io.soltemex.governor

import java.io.File

internal class ExistingPathPredicate(private val governor: ConversationalGovernor) {
    fun isExistingPath(p: String): Boolean {
        val slashCount = p.count { it == '/' || it == '\\' }
        if (slashCount < 2) return false
        return try { File(p).exists() } catch (_: Throwable) { false }
    }
}
