package io.soltemex.governor.tools

import java.io.File

/** 확장자 제거 버전 파일명 */
private object BaseNameSelector {
    /**
     * Drops only the last extension, so "a.tar.gz" gives "a.tar".
     */
    fun baseName(file: File): CharSequence = file.nameWithoutExtension
}
