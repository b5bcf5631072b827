package io.soltemex.governor

// 한국어(가-힣) | 일본어 가나(U+3040-U+30FF) | 중국어(一-鿿).
internal object CjkCharacter {
    /**
     * Hangul Jamo, halfwidth kana and Extension A ideographs are outside these ranges.
     */
    fun isCjk(c: Char): Boolean =
        c in '가'..'힣' || c in '\u3040'..'\u30ff' || c in '一'..'鿿'
}
