package io.soltemex.governor.tools

import java.io.File

/** 확장자 제거된 기본 파일명 */
private object BaseNameKeySelector {
    /**
     * Only the part after the last dot is stripped, so "x.y.kt" becomes "x.y".
     */
    fun baseName(file: File): CharSequence = file.nameWithoutExtension
}
