package io.soltemex.websource

import io.soltemex.execution.impl.NativeSearchResult
import io.soltemex.execution.impl.NativeSearchSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * WebSourceRegistry — 검색 소스 관리 + 병렬 호출 + 순차 에스컬레이션
 *
 * - 등록/조회/필터링
 * - 병렬 검색: 여러 소스 동시 쿼리 → 결과 합산
 * - 순차 에스컬레이션: minResults 미달 시 다음 계층
 * - WebSourceResult → NativeSearchResult 변환 (ResearchPipeline 호환)
 */
class WebSourceRegistry {

    private val sources = mutableListOf<WebSource>()

    fun register(source: WebSource) {
        sources.add(source)
        // 계층별 정렬: S0F → S1 → S0P
        sources.sortBy { typeOrder(it.type) }
    }

    /** 등록된 전체 소스 */
    fun allSources(): List<WebSource> = sources.toList()

    /** 사용 가능한 소스만 */
    fun availableSources(): List<WebSource> = sources.filter { it.available() }

    /** 계층별 소스 */
    fun byType(type: WebSourceType): List<WebSource> = sources.filter { it.type == type && it.available() }

    /** 특정 소스 by name */
    fun byName(name: String): WebSource? = sources.find { it.name == name && it.available() }

    // ──────────────────────────────────────────
    // 순차 에스컬레이션
    // ──────────────────────────────────────────

    /**
     * 순차 에스컬레이션 검색: minResults 도달 시 즉시 멈춤
     *
     * Step 1: type별로 순차 시도
     * Step 2: type 내에서 복수 소스 순차 호출
     * Step 3: minResults 도달하면 남은 단계 스킵
     */
    suspend fun searchWithEscalation(
        query: String,
        limit: Int = 10,
        minResults: Int = 5,
        allowedTypes: Set<WebSourceType> = WebSourceType.entries.toSet()
    ): List<WebSourceResult> {
        val allResults = mutableListOf<WebSourceResult>()
        var totalItems = 0

        // 계층별 순차 (S0F → S1 → S0P)
        for (type in listOf(WebSourceType.S0F, WebSourceType.S1, WebSourceType.S0P)) {
            if (type !in allowedTypes) continue
            // totalItems counts only items, so a result with just an AI summary is kept but does
            // not move toward minResults. With minResults 0, nothing is searched and the list is
            // empty.
            if (totalItems >= minResults) break

            // 해당 계층의 소스 — generalSearch 소스만
            val typeSources = byType(type).filter { it.generalSearch }

            // 순차 호출 — items가 있거나, AI 요약만 있어도 결과로 취급
            for (source in typeSources) {
                if (totalItems >= minResults) break

                // A throwing source is logged and skipped, and the loop continues with the next
                // one.
                try {
                    val result = source.search(query, limit)
                    if (result.success && (result.items.isNotEmpty() || !result.aiSummary.isNullOrBlank())) {
                        allResults.add(result)
                        totalItems += result.items.size
                        println("[WebSource] ${source.name} ($type): ${result.items.size}건, AI 요약: ${if (result.aiSummary != null) "있음" else "없음"}")
                    } else {
                        println("[WebSource] ${source.name} ($type): 결과 없음 success=${result.success} error=${result.error ?: "-"}")
                    }
                } catch (e: Exception) {
                    println("[WebSource] ${source.name} 오류: ${e.message}")
                }
            }
        }

        return allResults
    }

    // ──────────────────────────────────────────
    // Research 파이프라인용
    // ──────────────────────────────────────────

    /**
     * Research 파이프라인용 병합 검색 — soltemex-search 소스를 사용한다.
     *
     * 쿼리 언어로 region-local 인스턴스(일본어→jp, 한국어→kr)를 고르고,
     * global 호출과 병렬로 실행한 뒤 URL 정규화 + 출처 신뢰도 티어
     * (공식·학술 위 / 이용자 글 아래) 정렬로 한 리스트로 합친다.
     * Relay가 아닌 소스는 단일 검색으로 호출한다.
     */
    suspend fun searchResearch(
        query: String,
        limit: Int = 15,
    ): List<WebSourceResult> {
        // 1. 통합 soltemex-search 소스
        val unitySources = listOf("soltemex-search").mapNotNull { byName(it) }.filter { it.available() }
        // byName already excludes unavailable sources, so an unregistered or unavailable
        // soltemex-search yields an empty list.
        if (unitySources.isEmpty()) return emptyList()

        // 2. 쿼리 언어 → region-local 인스턴스 라우팅.
        //    해당 언어가 없으면 별도 region-local 호출은 추가하지 않는다.
        val localRegion: Pair<String, String>? = when {
            // Kana is checked first, so a query mixing kana and Hangul routes to jp. A query with
            // neither gets no region-local call.
            query.any { it.code in 0x3040..0x30FF } -> "jp" to "ja"
            query.any { it.code in 0xAC00..0xD7A3 } -> "kr" to "ko"
            else -> null
        }

        // 3. soltemex-search 호출 목록 — (이름, 호출) 쌍
        val fan = unitySources.flatMap { src ->
            when (src) {
                is SoltemexRelaySearchSource -> {
                    // Null when no region matched, which leaves only the global call.
                    val localJob = localRegion?.let { (instance, lang) ->
                        // region-local 인스턴스에 언어 힌트를 붙여 호출
                        "soltemex-search-$instance" to suspend { src.searchRegion(query, limit, instance, lang) }
                    }
                    // global 호출 — 항상 추가
                    val globalJob = "soltemex-search-global" to suspend { src.search(query, limit) }
                    listOfNotNull(localJob, globalJob)
                }
                else -> listOf(src.name to suspend { src.search(query, limit) })
            }
        }
        val rawResults: List<WebSourceResult> = coroutineScope {
            // Inside coroutineScope, one failing call cancels the others and the exception
            // propagates. Unlike the escalation path, nothing is caught here.
            fan.map { (_, job) -> async { job() } }.awaitAll()
        }

        for (r in rawResults) {
            val outcome = if (r.success) "${r.items.size}건" else "실패 ${r.error?.take(80)}"
            println("[WebSource][research] ${r.source}: $outcome")
        }

        val successes = rawResults.filter { it.success }
        // 4. URL 정규화(#fragment, 끝 '/' 제거)로 중복 제거 후 신뢰도 티어 → 원래 순위 순으로 정렬
        val seenUrls = mutableSetOf<String>()
        val ranked = successes
            .flatMapIndexed { srcIdx, r -> r.items.mapIndexed { i, it -> Triple(it, SourceCredibility.tier(it.url), i * 10 + srcIdx) } }
            .filter { it.first.url.isNotBlank() && seenUrls.add(it.first.url.substringBefore('#').trimEnd('/')) }
            .sortedWith(compareBy({ it.second }, { it.third }))
        // 이용자 글(티어 2): 공식·학술이 limit을 채우지 못할 때 남은 자리만큼만 주입
        val official = ranked.filter { it.second != SourceCredibility.USER_GENERATED }.map { it.first }
        val userGenerated = ranked.filter { it.second == SourceCredibility.USER_GENERATED }.map { it.first }
        // Tier-2 items only fill the leftover slots. With limit 15, 12 official and 8 tier-2, 3
        // are added. With 20 official, the slot count is clamped to 0 and take(limit) trims the
        // list to 15.
        val merged = (official + userGenerated.take((limit - official.size).coerceAtLeast(0))).take(limit)
        println("[WebSource][research] merged ${merged.size}건 (공식·학술 ${ranked.count { it.second == SourceCredibility.OFFICIAL }}, 이용자 글 제외 ${userGenerated.size - merged.count { SourceCredibility.tier(it.url) == SourceCredibility.USER_GENERATED }})")

        if (merged.isEmpty()) return emptyList()
        // 성공 백엔드 이름을 합쳐 라운드의 region 분기가 드러나게 한다.
        val sourceName = successes.joinToString("+") { it.source }
        // Blank joined summaries become null rather than an empty string.
        val aiSummary = successes.mapNotNull { it.aiSummary }.joinToString("\n\n").ifBlank { null }
        return listOf(WebSourceResult(true, sourceName, merged, aiSummary))
    }

    // ──────────────────────────────────────────
    // 병렬 검색 (복수 소스 동시 호출)
    // ──────────────────────────────────────────

    /**
     * 병렬 검색 — 지정된 소스들을 동시에 호출
     *
     * @param query 검색 쿼리
     * @param limit 소스당 최대 결과 수
     * @param sourceNames 특정 소스만 지정 (null이면 전체 available)
     */
    suspend fun searchParallel(
        query: String,
        limit: Int = 10,
        sourceNames: List<String>? = null
    ): List<WebSourceResult> {
        val targets = if (sourceNames != null) {
            // Unknown or unavailable names are dropped without notice.
            sourceNames.mapNotNull { byName(it) }
        } else {
            availableSources()
        }
        // The result order follows the targets, not completion order.
        return coroutineScope { targets.map { source -> async { source.search(query, limit) } }.awaitAll() }
    }

    // ──────────────────────────────────────────
    // ResearchPipeline 호환 변환
    // ──────────────────────────────────────────

    /**
     * WebSourceResult 목록 → NativeSearchResult (ResearchPipeline 입력 포맷)
     */
    fun toNativeFormat(results: List<WebSourceResult>): NativeSearchResult {
        val allItems = results.flatMap { it.items }
        val aiSummaries = results.mapNotNull { it.aiSummary }.joinToString("\n\n")

        val formatted = buildString {
            if (aiSummaries.isNotBlank()) {
                appendLine(aiSummaries)
                appendLine()
            }
            allItems.forEachIndexed { index, item ->
                appendLine("[${index + 1}] ${item.title}")
                appendLine("    ${item.url}")
                if (item.snippet.isNotBlank()) appendLine("    ${item.snippet}")
                if (item.content != null) appendLine("    ${item.content.take(500)}")
                appendLine()
            }
        }

        // Success if there is at least one item or a non-blank summary. The error field is always
        // null.
        return NativeSearchResult(
            allItems.isNotEmpty() || aiSummaries.isNotBlank(),
            null,
            formatted,
            allItems.map { item ->
                NativeSearchSource(
                    url = item.url,
                    title = item.title,
                    snippet = item.snippet
                )
            }
        )
    }

    /**
     * The exhaustive when forces an update here whenever a WebSourceType entry is added.
     */
    private fun typeOrder(type: WebSourceType): Int = when (type) {
        WebSourceType.S0F -> 0
        WebSourceType.S1  -> 1
        WebSourceType.S0P -> 2
    }
}
