package io.soltemex.governor

/**
 * Prepends "- " to make a list item; the text itself is left unescaped.
 */
private fun String.toBulletLine(): String = "- $this"

/** 문자열을 "- "로 시작하는 글머리 한 줄로 만든다. */
object ToBulletLine : (String) -> CharSequence {
    /**
     * Example: "apple" becomes "- apple"; an empty string gives "- ".
     */
    private fun String.toBulletLine(): CharSequence = "- $this"

    override operator fun invoke(string: String): CharSequence = string.toBulletLine()
}
