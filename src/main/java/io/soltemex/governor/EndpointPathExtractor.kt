/*
 * Function value that returns the second element of a string pair.
 */
package io.soltemex.governor

fun extractPath(pair: Pair<String, String>): String = pair.second

val EndpointPathExtractor: (Pair<String, String>) -> String = ::extractPath
