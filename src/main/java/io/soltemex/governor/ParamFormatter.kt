/*
 * Formats a string map entry as key=value, e.g. "a=1".
 */
package io.soltemex.governor

private fun Map.Entry<String, String>.formatParam() = "$key=$value"
