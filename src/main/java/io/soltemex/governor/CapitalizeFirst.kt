package io.soltemex.governor

/**
 * 서비스 이름의 첫 글자만 대문자로 올린다.
 */
object CapitalizeFirst : (String) -> CharSequence {
    /** 문자열의 첫 글자만 대문자로 올린다(빈 문자열은 그대로). */
    private fun String.capitalizeFirst(): CharSequence =
        if (isNotEmpty()) replaceFirstChar { it.uppercase() } else this

    /**
     * Example: "mail service" gives "Mail service"; only the first character changes.
     */
    override operator fun invoke(s: String): CharSequence = s.capitalizeFirst()
}
