/*
 * Converts a path to its string form through Path.toString.
 */
package io.soltemex.governor

import java.nio.file.Path

private fun pathToString(path: Path) = path.toString()
