package io.soltemex.governor

import kotlin.text.MatchResult

internal object MatchValue {
    /**
     * Returns the whole matched text, not any capture group.
     */
    fun matchValue(result: MatchResult): String = result.value
}
