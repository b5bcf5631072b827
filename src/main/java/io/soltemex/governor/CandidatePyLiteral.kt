package io.soltemex.governor

/** 후보 문자열을 Python raw string literal (r''' ... ''') 로 감싼다. */
internal object CandidatePyLiteral : (String) -> CharSequence {
    /**
     * Input must not contain ''' or end in a backslash, or the literal breaks.
     */
    override fun invoke(s: String): CharSequence = "r'''$s'''"
}
