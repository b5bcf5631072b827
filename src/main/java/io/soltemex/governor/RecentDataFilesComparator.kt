/*
 * Compares files by lastModified with b before a; a missing file reports 0 and so sorts last.
 */
package io.soltemex.governor

import java.io.File

internal class RecentDataFilesComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        // Most recent first
        return compareValues(b.lastModified(), a.lastModified())
    }
}
