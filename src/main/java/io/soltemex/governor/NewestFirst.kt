/*
 * Orders files newest-modified first; missing files, whose lastModified is 0, sort last.
 */
package io.soltemex.governor

import java.io.File

private class NewestFirst : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return o2.lastModified().compareTo(other = o1.lastModified())
    }
}
