/*
 * Describes one search source by URL and title, and its snippet defaults to an empty string.
 */
package io.soltemex.execution.impl

data class NativeSearchSource(
    val url: String,
    val title: String,
    val snippet: String = "",
)
