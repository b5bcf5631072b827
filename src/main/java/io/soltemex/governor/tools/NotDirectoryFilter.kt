/*
 * Accepts only paths that exist and are regular files.
 */
package io.soltemex.governor.tools

import java.io.File

/** 일반 파일만 선택 */
private object NotDirectoryFilter {
    fun isPlainFile(file: File): Boolean = file.isFile
}
