package io.soltemex.governor

/**
 * Keeps only path literals longer than 3 characters.
 */
internal object LongPathLiteralFilter : (String) -> Boolean {
    /**
     * The check is strict, so a three-character literal such as "a/b" is dropped.
     */
    override fun invoke(lit: String): Boolean = lit.length > 3
}
