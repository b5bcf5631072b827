package io.soltemex.governor

/**
 * 응답의 ASCII 문자 수가 CJK 문자 수 대비 압도적이면 true.
 *
 * ASCII 문자 40자 이상이면서 CJK 문자의 2배 초과, 또는 8자 이상이면서 CJK 문자가 없을 때.
 */
internal class EnglishLedCheck(private val isCjk: (Char) -> Boolean) {
    fun isEnglishLed(s: String): Boolean {
        val asciiLetters = s.count { it.isLetter() && it.code < 128 }
        val nonAsciiLangsCount = s.count(isCjk)
        // Example: 50 ASCII letters with 20 CJK chars returns true; with 25 CJK chars it returns
        // false.
        return (asciiLetters >= 40 && asciiLetters > nonAsciiLangsCount * 2) ||
               (asciiLetters >= 8  && nonAsciiLangsCount == 0)
    }
}
