/*
 * Orders files by bare name only, case-sensitively, ignoring parent directories.
 */
package io.soltemex.server.registry

import java.io.File

data object FileNameComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o1.name, o2.name)
}
