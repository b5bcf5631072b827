package io.soltemex.governor.tools

import java.io.File

/** 일반 파일만 선택 */
internal object FileCountFilter {
    /**
     * Returns false for directories and for paths that do not exist.
     */
    fun isPlainFile(file: File): Boolean = file.isFile
}
