package io.soltemex.governor.aia

/** Indents [line] by two spaces. */
internal object DerivedLineMapper {
    /**
     * Example: "a=1" becomes "  a=1"; no newline is added.
     */
    fun indent(line: String): CharSequence = "  $line"
}
