package io.soltemex.governor.aia

/**
 * Returns true when the string has any non-whitespace character; an empty string gives false.
 */
internal object NotBlankPredicate : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
