/*
 * Amount test: any dot, or three-plus characters keeping two after leading zeros are stripped.
 */
package io.soltemex.governor.aia

private object AmountDetector {
    fun looksLikeAmount(s: String): Boolean = (s.length >= 3 && s.trimStart('0').length >= 2) || s.contains('.')
}
