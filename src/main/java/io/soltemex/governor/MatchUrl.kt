/*
 * Exposes a reference that returns a regex match's whole matched text.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

val matchUrl = ::_urlMatchValue

fun _urlMatchValue(m: MatchResult): String =
    m.value
