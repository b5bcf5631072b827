package io.soltemex.governor.aia

// ========== Source reference & block formatting ==========

internal object SourceRefFormatter : kotlin.jvm.functions.Function1<SourceRef, CharSequence> {
    /**
     * Null url and accessDate render empty, and a null published date renders "?". Example: "[3] T
     * |  |  | published ?".
     */
    fun formatSourceRef(r: SourceRef): CharSequence {
        val base = "[${r.id}] ${r.title} | ${r.url ?: ""} | ${r.accessDate ?: ""} | published ${r.published ?: "?"}"
        val body = r.excerpt ?: ""
        // The page text is appended under a separator only when it is present.
        val extra = if (r.pageText != null) "\n--- page ---\n${r.pageText}" else ""
        return "$base\n$body$extra"
    }
    override fun invoke(p1: SourceRef): CharSequence = formatSourceRef(p1)
}
