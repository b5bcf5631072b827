/*
 * Predicate that accepts an LlmImage whose fileName exactly equals the given file's absolute path
 * string.
 */
package io.soltemex.governor

import io.soltemex.execution.impl.LlmImage
import java.io.File

class ImageFileMatcher(private val file: File) : (LlmImage) -> Boolean {
    override fun invoke(image: LlmImage): Boolean = image.fileName == file.absolutePath
}
