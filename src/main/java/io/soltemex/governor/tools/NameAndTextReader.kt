package io.soltemex.governor.tools

import java.io.File

/** 파일의 파일명과 내용을 추출 */
internal object NameAndTextReader {
    /**
     * Reads the whole file into memory with the default UTF-8 charset.
     */
    fun toNameAndText(file: File): Pair<String, String> = file.name to file.readText()
}
