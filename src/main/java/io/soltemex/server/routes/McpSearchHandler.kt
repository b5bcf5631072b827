/*
 * Serves catalog searches: it reads the paging and filter parameters and builds the search
 * strings, which are the lowercased query plus expansion terms. With no query it makes one store
 * call that the store pages itself. Otherwise it searches once per distinct string, merges the
 * results by entryId and pages the merged set in memory.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.SoltemexLlmKeyResolver
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.math.max

/**
 * 카탈로그 검색 핸들러.
 *
 * 쿼리는 공백 단위 토큰으로 나눠 검색하고, 원문 쿼리는 소문자로 맞춘다.
 * 한글 등 비ASCII 쿼리는 Governor.expandQuery로 키워드를 보강하며,
 * LLM 설정이 없어도(provider가 null이어도) 보강을 시도한다.
 */
class McpSearchHandler {
    /**
     * Routing entry point that only forwards to the ApplicationCall extension below.
     */
    suspend fun handleSearch(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) = pipelineContext.context.handleSearch(unit)
    private suspend fun ApplicationCall.handleSearch(unit: Unit) {
        val store = ServiceRegistry.mcpCatalogStore ?: run {
            respondStoreUnavailable(); return
        }
        val q = request.queryParameters["q"]?.trim().orEmpty()
        val transport = request.queryParameters["transport"]?.takeIf { it == "remote" || it == "local" }
        val recommendedOnly = request.queryParameters["recommended"] == "true"
        // A missing or non-numeric limit becomes 30 and is clamped to 1..100, so limit=500 gives
        // 100; a negative offset becomes 0.
        val limit = (request.queryParameters["limit"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val offset = (request.queryParameters["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)

        // 비ASCII(한글 등) 포함 시에만 Governor로 쿼리 보강
        val queries = buildList {
            if (q.isNotBlank()) add(q.lowercase())
            // Any character above code 127 triggers expansion, so "슬랙 알림" is expanded but "slack"
            // is not.
            if (q.any { it.code > 127 }) {
                val principal = principal<UserPrincipal>()!!
                val userId = principal.userId.toLongOrNull()
                // llmProvider stays null when there is no platform repository, the resolver finds
                // nothing, or createProvider throws; expandQuery still runs.
                val llmProvider = ServiceRegistry.platformRepository
                    ?.let { repo ->
                        SoltemexLlmKeyResolver.resolve(principal.projectId, userId, repo)
                            ?.let { llmResult ->
                                runCatching {
                                    val modelName = llmResult.model
                                    SoltemexLlmKeyResolver.createProvider(llmResult, modelName, userId)
                                }.getOrNull()
                            }
                    }
                addAll(ServiceRegistry.governor().expandQuery(q, llmProvider))
            }
        }

        val page = if (queries.isEmpty()) {
            // 쿼리 없음: 전체 목록 (필터만 적용)
            store.search(emptyList(), transport, recommendedOnly, limit, offset)
        } else {
            // 쿼리별로 검색한 결과를 entryId 기준 중복 없이 합친 뒤 페이지를 자른다
            queries.distinct().fold(mutableMapOf<String, io.soltemex.mcp.McpCatalogEntry>() to 0) { (acc, maxTotal), query ->
                val page = store.search(query.split("\\s+".toRegex()).filter { it.isNotBlank() }.map { listOf(it) }, transport, recommendedOnly, offset + limit, 0)
                // putIfAbsent keeps the first query's copy of each entry; the total is the larger
                // of the biggest per-query total and the merged size.
                acc.apply { page.entries.forEach { putIfAbsent(it.entryId, it) } } to max(maxTotal, page.total)
            }.let { (acc, maxTotal) -> io.soltemex.mcp.JdbcMcpCatalogStore.Page(max(maxTotal, acc.size), acc.values.drop(offset).take(limit)) }
        }

        respond(ApiResponse.success(buildJsonObject {
            put("total", page.total)
            // 실제 사용된 쿼리 (원어 + 보강)
            putJsonArray("queries") { writeDistinctStrings(queries) }
            putJsonArray("entries") { writeToolElements(page) }
        }))
    }
}
