/*
 * Tells whether a path's file name is exactly gradlew and the file is executable.
 */
package io.soltemex.governor.tools

import java.nio.file.Files
import java.nio.file.Path

object GradlewExecutableFilter {
    fun isGradlewExecutable(path: Path): Boolean = path.fileName.toString() == "gradlew" && Files.isExecutable(path)
}
