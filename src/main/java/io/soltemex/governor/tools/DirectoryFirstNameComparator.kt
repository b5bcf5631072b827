/*
 * Orders files by their plain name string only, comparing just the last path component.
 */
package io.soltemex.governor.tools

import java.io.File

/** 이름순 정렬 */
private class DirectoryFirstNameComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int = compareValues(o1.name, o2.name)
}
