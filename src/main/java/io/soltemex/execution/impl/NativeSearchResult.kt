/*
 * Holds a native search outcome: a success flag, an optional error, the text and its sources.
 */
package io.soltemex.execution.impl

data class NativeSearchResult(
    val success: Boolean,
    val error: String?,
    val text: String,
    val sources: List<NativeSearchSource>,
)
