package io.soltemex.governor.aia

private class SourceLookupMapper(
    private val sources: Map<String, SourceRef>,
    private val refs: List<String>,
) : (String) -> CharSequence {
    /**
     * Unlike SourceRefLineFormatter, blank results pass through with no placeholder.
     */
    override fun invoke(it: String): CharSequence = joinWithSeparator(sources, refs, it)
}
