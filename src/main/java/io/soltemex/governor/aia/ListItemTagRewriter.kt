package io.soltemex.governor.aia

/** `<` + 첫 그룹 + `li>` 형태로 태그를 다시 쓴다. */
internal object ListItemTagRewriter {
    /**
     * An empty first group yields "<li>"; the match needs one capture group.
     */
    fun kotlin.text.MatchResult.rewriteListItem(): String = "<" + groupValues[1] + "li>"
}
