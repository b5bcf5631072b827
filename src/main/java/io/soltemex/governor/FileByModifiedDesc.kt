/*
 * Orders files newest first by comparing lastModified with arguments swapped.
 */
package io.soltemex.governor

import java.io.File

private object FileByModifiedDesc : Comparator<File> {
    override fun compare(a: File, b: File): Int = b.lastModified().compareTo(a.lastModified())
}
