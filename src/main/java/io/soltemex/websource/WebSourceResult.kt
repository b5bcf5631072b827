package io.soltemex.websource

/**
 * WebSourceResult — WebSource.search() 반환 타입
 */
data class WebSourceResult(
    val success: Boolean,
    val source: String,
    val items: List<WebSourceItem> = emptyList(),
    val aiSummary: String? = null,
    val error: String? = null,
    val elapsed: Long = 0L
)
