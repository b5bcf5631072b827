/*
 * Predicate that keeps a string pair only when its second element lacks "/auth/".
 */
package io.soltemex.governor

fun isNotAuthPath(pair: Pair<String, String>): Boolean = !pair.second.contains("/auth/")

val AuthPathFilter: (Pair<String, String>) -> Boolean = ::isNotAuthPath
