/*
 * Formats one indented line, "  [id] description", for a reference id.
 */
package io.soltemex.governor.aia

private class SourceRefLineFormatter(
    private val sources: Map<String, SourceRef>,
    private val refs: List<String>,
) : (String) -> CharSequence {
    override fun invoke(r: String): CharSequence {
        // A blank description is replaced by a fixed placeholder.
        val desc = joinWithSeparator(sources, refs, r).ifBlank { "(this id does not appear in the sources)" }
        return "  [$r] $desc"
    }
}
