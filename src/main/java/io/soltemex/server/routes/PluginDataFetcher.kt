package io.soltemex.server.routes

import io.soltemex.websource.WorkflowWebSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * 플러그인 데이터 수집기
 *
 * query, maxResults, lang을 그대로 WorkflowWebSearch.search(RelaySearch 의 검색 중계)에 넘기고 그 JsonObject 결과를 반환한다.
 */
internal class PluginDataFetcher(
    private val query: String,
    private val maxResults: Int,
    private val lang: String? = null,
    /** The requesting session's last error; logged with the search it led to. */
    private val errorContext: String? = null
) {
    /**
     * Declared on CoroutineScope, so callers need a scope receiver, yet the body never uses that
     * scope.
     */
    suspend fun CoroutineScope.fetchData(): JsonObject? {
        errorContext?.let { println("[WF-SEARCH] after session error: ${it.take(120)}") }
        return WorkflowWebSearch.search(query, maxResults, lang)
    }
}
