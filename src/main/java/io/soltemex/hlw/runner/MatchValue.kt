/*
 * Function object that maps a regex match to its full matched text.
 */
package io.soltemex.hlw.runner

import kotlin.text.MatchResult

/** 매치 값. */
internal object MatchValue : (MatchResult) -> String {
    override fun invoke(result: MatchResult): String = result.value
}
