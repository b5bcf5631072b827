/*
 * Prefixes "- " to a line unless it already starts with a dash.
 */
package io.soltemex.governor

val asBulletLine = fun(l: String): String = if (l.startsWith("-")) l else "- $l"
