package io.soltemex.governor.tools

import java.io.File

/** 확장자 제거된 파일명 추출 */
private object BaseNameMapper {
    /**
     * Only the final suffix is removed, and a name without a dot stays unchanged.
     */
    fun baseName(file: File): CharSequence = file.nameWithoutExtension
}
