/*
 * Tests whether a path is a regular file, following symbolic links by default, so directories and
 * missing paths give false.
 */
package io.soltemex.governor

import java.nio.file.Files
import java.nio.file.Path

private fun isRegularFile(path: Path): Boolean = Files.isRegularFile(path)
