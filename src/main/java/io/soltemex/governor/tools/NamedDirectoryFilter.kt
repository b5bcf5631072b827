/*
 * Accepts existing directories whose own name exactly equals the configured name.
 */
package io.soltemex.governor.tools

import java.io.File

/** 지정 이름의 디렉토리만 선택 */
private class NamedDirectoryFilter(private val name: String) {
    fun isNamedDirectory(file: File): Boolean = file.isDirectory && file.name == name
}
