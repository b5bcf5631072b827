package io.soltemex.governor.aia

private object YearDetector {
    /**
     * Four-character dotless strings parsing to 1900–2100 are years; non-numeric ones throw
     * NumberFormatException.
     */
    fun isYear(s: String): Boolean = s.length == 4 && !s.contains('.') && s.toInt().let { it in 1900..2100 }
}
