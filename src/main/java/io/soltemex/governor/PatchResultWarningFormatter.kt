package io.soltemex.governor

/** 패치 결과 경고 메시지 포매터. */
internal object PatchResultWarningFormatter : (String) -> CharSequence {
    /**
     * Prefixes a warning sign and one space, e.g. "x" becomes "⚠ x".
     */
    override fun invoke(s: String): CharSequence = "⚠ $s"
}
