package io.soltemex.governor

/**
 * Upper-cases the first character of a string; empty strings are returned unchanged.
 */
internal object CapitalizeFirst : (String) -> CharSequence {
    /**
     * Example: userId becomes UserId; uppercase() may return several characters.
     */
    override fun invoke(s: String) = s.replaceFirstChar { it.uppercase() }
}
