/*
 * Adds each given path, made relative to base, as a string to the caller-owned list that is passed
 * in and changed in place.
 */
package io.soltemex.governor.tools

import java.nio.file.Path

class RelativePathCollector(private val list: MutableList<String>, private val base: Path) {
    fun collectRelative(path: Path) {
        val relPath = base.relativize(path)
        list.add(relPath.toString())
    }
}
