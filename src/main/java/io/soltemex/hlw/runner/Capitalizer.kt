package io.soltemex.hlw.runner

// Upper-cases the first character (root locale), leaving the rest unchanged.
internal object Capitalizer : (String) -> CharSequence {
    /**
     * Empty input is returned as is; 'ß' uppercases to "SS".
     */
    override fun invoke(s: String): CharSequence =
        if (s.isNotEmpty()) s[0].uppercase() + s.substring(1) else s
}
