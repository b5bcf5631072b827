package io.soltemex.governor.aia

import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * 매칭된 태그 안의 `data-bg="data:..."` 값을 찾아 (첫 그룹, data URI) 쌍으로 돌려준다.
 * 없으면 null.
 */
internal object DataBgMatcher {
    fun MatchResult.findDataUri(): Pair<String, String>? {
        val dataUriPattern = Regex("""data-bg="(data:[^"]+)"""")
        // Only the first data-bg in the matched text is used; the outer match needs a capture
        // group.
        val dataUriMatch = dataUriPattern.find(value)
        return if (dataUriMatch != null) {
            Pair(groupValues[1], dataUriMatch.groupValues[1])
        } else null
    }
}
