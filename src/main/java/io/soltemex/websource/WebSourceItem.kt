package io.soltemex.websource

/**
 * WebSourceItem — 검색 결과 항목
 *
 * @param content 본문 (선택)
 * @param dataCsv/dataFileName 원문 데이터와 그 파일 이름 (선택)
 */
data class WebSourceItem(
    val title: String,
    val url: String,
    val snippet: String = "",
    val content: String? = null,
    val dataCsv: String? = null,
    val dataFileName: String? = null
)
