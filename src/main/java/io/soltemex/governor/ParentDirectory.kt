/*
 * Returns a file's parent directory, or null when its path names no parent.
 */
package io.soltemex.governor

import java.io.File

object ParentDirectory {
    fun getParentDirectory(file: File): File? {
        return file.parentFile
    }
}
