package io.soltemex.governor.aia

/** `<` + 첫 그룹 + `ol>` 형태로 태그를 다시 쓴다. Same body as [UlTagRewriter] with different tag name. */
internal object OlTagRewriter {
    /**
     * For a first group of "/" the result is "</ol>"; other text passes through verbatim.
     */
    fun kotlin.text.MatchResult.rewriteOrderedList(): String = "<" + groupValues[1] + "ol>"
}
