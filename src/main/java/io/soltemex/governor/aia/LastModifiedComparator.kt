/*
 * Orders files oldest first by last-modified time; missing files count as zero.
 */
package io.soltemex.governor.aia

import java.io.File

class LastModifiedComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.lastModified(), b.lastModified())
}
