/*
 * Calls a string local when it starts under the user.home directory, under /tmp/, or with a drive
 * letter and a slash.
 */
package io.soltemex.governor

internal object LocalPathChecker {
    fun isLocalPath(s: String): Boolean {
        return s.startsWith(System.getProperty("user.home") + "/") ||
            s.startsWith("/tmp/") ||
            Regex("^[A-Za-z]:[\\\\/]").containsMatchIn(s)
    }
}
