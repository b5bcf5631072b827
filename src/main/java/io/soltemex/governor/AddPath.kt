/*
 * Builds a callback that appends each path it receives to the given mutable list.
 */
package io.soltemex.governor

import java.nio.file.Path

private fun addPath(paths: MutableList<Path>): (Path) -> Unit = { path -> paths.add(path) }
