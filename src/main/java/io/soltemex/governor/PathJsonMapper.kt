/*
 * Builds a JSON object for a path, turning backslashes into forward slashes.
 */
package io.soltemex.governor

object PathJsonMapper {
    operator fun invoke(s: String): CharSequence {
        val escaped = s.replace("\\", "/")
        return "{\"path\":\"$escaped\",\"isLocal\":true}"
    }
}
