package io.soltemex.governor

import kotlin.text.MatchResult

/** Referenced file paths — 추출된 경로를 파일명으로 매핑한다. */
internal object ReferencedFileName : (MatchResult) -> String {
    /**
     * Keeps the text after the last slash; a match without a slash stays whole.
     */
    override fun invoke(result: MatchResult): String = result.value.substringAfterLast("/")
}
