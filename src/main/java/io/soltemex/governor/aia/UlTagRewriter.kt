package io.soltemex.governor.aia

/** `<` + 첫 그룹 + `ul>` 형태로 태그를 다시 쓴다. */
internal object UlTagRewriter {
    /**
     * The group is inserted as it is, e.g. "/" gives "</ul>".
     */
    fun kotlin.text.MatchResult.rewriteUnorderedList(): String = "<" + groupValues[1] + "ul>"
}
