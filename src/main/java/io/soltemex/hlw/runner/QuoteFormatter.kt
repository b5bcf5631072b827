package io.soltemex.hlw.runner

/** 문자열을 큰따옴표로 감싼다. */
object QuoteFormatter {
    /**
     * Inner quote marks are not escaped: a"b becomes "a"b".
     */
    fun quote(s: String): CharSequence = "\"$s\""
}
