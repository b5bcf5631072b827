package io.soltemex.websource

/**
 * Web search result from a provider
 */
data class WebSourceResult(
    val success: Boolean,
    val source: String,
    val items: List<WebSourceItem> = emptyList(),
    val aiSummary: String? = null,
    val error: String? = null,
    val elapsed: Long = 0
)
