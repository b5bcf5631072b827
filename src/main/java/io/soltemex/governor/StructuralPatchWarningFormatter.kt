package io.soltemex.governor

/** 구조 패치 경고 메시지 포매터. */
internal object StructuralPatchWarningFormatter : (String) -> CharSequence {
    /**
     * Prefixes a warning sign and one space, e.g. "x" becomes "⚠ x".
     */
    override fun invoke(s: String): CharSequence = "⚠ $s"
}
