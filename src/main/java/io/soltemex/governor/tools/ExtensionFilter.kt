/*
 * Accepts existing regular files whose extension, without the dot and case-sensitive, is in the
 * set.
 */
package io.soltemex.governor.tools

import java.io.File

/** 지정 확장자만 선택 */
private class ExtensionFilter(private val extensions: Set<String>) {
    fun hasAllowedExtension(file: File): Boolean = file.isFile && extensions.contains(file.extension)
}
