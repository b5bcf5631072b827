/*
 * Predicate matching an LlmImage by plain string equality of fileName with the file's absolute
 * path, with no normalization.
 */
package io.soltemex.governor

import io.soltemex.execution.impl.LlmImage
import java.io.File

class ImageFileMatcherSecond(private val file: File) : (LlmImage) -> Boolean {
    override fun invoke(image: LlmImage): Boolean = image.fileName == file.absolutePath
}
