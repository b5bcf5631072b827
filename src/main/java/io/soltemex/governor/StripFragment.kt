/*
 * Keeps the matched text up to the first '#', so page.html#top becomes page.html, and text without
 * a '#' is kept whole.
 */
package io.soltemex.governor

import kotlin.text.MatchResult

private fun stripFragment(m: MatchResult) = m.value.substringBefore('#')
