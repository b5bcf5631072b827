/*
 * Checks a path against the matcher twice, first relative to base and then by bare file name, and
 * accepts it if either matches.
 */
package io.soltemex.governor.tools

import java.nio.file.Path
import java.nio.file.PathMatcher

class PathMatchFilter(private val matcher: PathMatcher, private val base: Path) {
    fun matchesPath(path: Path): Boolean = matcher.matches(base.relativize(path)) || matcher.matches(path.fileName)
}
