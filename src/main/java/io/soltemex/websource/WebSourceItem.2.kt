package io.soltemex.websource

/**
 * Single web search result item
 */
data class WebSourceItem(
    val title: String,
    val url: String,
    val snippet: String = "",
    val content: String? = null,
    val dataCsv: String? = null,
    val dataFileName: String? = null
)
