/*
 * Keeps strings that are not blank and are longer than one character.
 */
package io.soltemex.governor

fun isUsableName(s: String): Boolean = s.isNotBlank() && s.length > 1

val UsableNameFilter: (String) -> Boolean = ::isUsableName
