package io.soltemex.websource

import io.soltemex.execution.impl.NativeSearchResult
import io.soltemex.execution.impl.NativeSearchSource
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * 웹 소스 집계기 (Web Source Aggregator)
 *
 * 등록된 web_search 소스를 검색 모드 우선순위대로 조회해 결과를 수집하고,
 * 출처 표시가 포함된 포맷으로 변환한다.
 */
class WebSourceAggregator {

    private val sources = mutableListOf<WebSearchProvider>()

    fun addSource(provider: WebSearchProvider) {
        sources.add(provider)
        // S0F(0) → S1(1) → S0P(2), 같은 모드 내에서는 rank 내림차순
        if (sources.size > 1) {
            // Sort key is mode priority times 1000 plus (100 - rank), so mode always dominates and
            // higher rank comes first within a mode. For example, S0F at rank 50 gives 50, and S1
            // at rank 90 gives 1010. This holds only while rank stays between -899 and 100.
            sources.sortBy { rankOf(it.mode) * 1000 + (100 - it.rank) }
        }
    }

    private fun rankOf(mode: SearchMode) = when (mode) {
        SearchMode.S0F -> 0
        SearchMode.S1  -> 1
        SearchMode.S0P -> 2
    }

    fun getSources(): List<WebSearchProvider> = sources.toList()

    fun getEnabledSources(): List<WebSearchProvider> = sources.filter { it.isEnabled }

    fun getSourcesByType(mode: SearchMode): List<WebSearchProvider> =
        sources.filter { it.mode == mode && it.isEnabled }

    fun findSource(name: String): WebSearchProvider? =
        sources.find { it.name == name && it.isEnabled }

    /**
     * 소스를 차례로 검색한다. 모드 우선순위: S0F → S1 → S0P.
     * maxTotal: 수집한 항목 수가 이 값에 도달하면 이후 소스는 호출하지 않는다.
     * modes: 허용할 검색 모드 집합. 기본값은 전체.
     */
    suspend fun searchSources(
        query: String,
        maxPerProvider: Int = 10,
        maxTotal: Int = 5,
        modes: Set<SearchMode> = SearchMode.entries.toSet()
    ): List<WebSourceResult> {
        val results = mutableListOf<WebSourceResult>()
        var totalCollected = 0

        // 타입 우선순위 순서로 처리 — modes 필터 적용
        for (mode in listOf(SearchMode.S0F, SearchMode.S1, SearchMode.S0P)) {
            if (mode !in modes) continue
            // The limit is checked only between providers, so one provider can push the total past
            // maxTotal.
            if (totalCollected >= maxTotal) break
            val typeSources = getSourcesByType(mode).filter { it.isReady }

            for (source in typeSources) {
                if (totalCollected >= maxTotal) break
                try {
                    val result = source.search(query, maxPerProvider)
                    // A result carrying only an AI summary is kept but adds 0 to the total, so
                    // later providers are still called.
                    if (result.success && (result.items.isNotEmpty() || !result.aiSummary.isNullOrBlank())) {
                        results.add(result)
                        totalCollected += result.items.size
                        println("[WebSource] ${source.name} (${mode}): ${result.items.size}건, AI 요약: ${if (result.aiSummary != null) "있음" else "없음"}")
                    } else {
                        println("[WebSource] ${source.name} (${mode}): 결과 없음 success=${result.success} error=${result.error ?: "-"}")
                    }
                } catch (e: Exception) {
                    println("[WebSource] ${source.name} 오류: ${e.message}")
                }
            }
        }

        return results
    }

    /**
     * soltemex 자체 Research 전용 검색.
     *
     * soltemex-search 소스로 쿼리 언어 경로(일본어/한국어 감지 시)와 영문 글로벌 경로를
     * 동시에 호출하고, 결과를 URL 기준으로 병합·중복 제거해 하나의 결과로 반환한다.
     */
    suspend fun searchResearch(query: String, limit: Int = 15): List<WebSourceResult> {
        val providerKeys = listOf("soltemex-search")
            .mapNotNull { findSource(it) }
            .filter { it.isEnabled }
        if (providerKeys.isEmpty()) return emptyList()

        // 쿼리 언어 경로 + 영문 글로벌 경로를 함께 호출한다.
        // 교차 언어 중복은 URL 정규화로 제거.
        val langPair = when {
            // Hiragana or katakana selects the Japanese path and is checked before Hangul
            // syllables. Text without either, such as kanji only, gets the global path alone.
            query.any { it.code in 0x3040..0x309F || it.code in 0x30A0..0x30FF } -> "jp" to "ja"
            query.any { it.code in 0xAC00..0xD7A3 } -> "kr" to "ko"
            else -> null
        }
        val tasks = buildList<Pair<String, suspend () -> WebSourceResult>> {
            for (provider in providerKeys) {
                if (provider is WebSearchProvider2) {
                    if (langPair != null) {
                        val (gl, hl) = langPair
                        add("soltemex-search-$gl" to { provider.searchLocalized(query, limit, gl, hl) })
                    }
                    add("soltemex-search-global" to {
                        provider.searchLocalized(query, limit, "us", "en")
                            .let { it.copy(source = "${it.source}-global") }
                    })
                } else {
                    add(provider.name to { provider.search(query, limit) })
                }
            }
        }
        val results = coroutineScope {
            tasks.map { (name, task) ->
                async {
                    try {
                        // Each task turns its own exception into a failed result, so one failing
                        // call does not cancel the others in the scope.
                        task()
                    } catch (e: Exception) {
                        WebSourceResult(false, name, error = e.message)
                    }
                }
            }.map { it.await() }
        }

        results.forEach { r ->
            println("[WebSource][research] ${r.source}: ${if (r.success) "${r.items.size}건" else "실패 ${r.error?.take(80)}"}")
        }

        // 호출 간 URL 병합·중복 제거 후 소스 티어, 응답 위치(항목 순번 우선, 호출 순번 다음) 순으로 정렬한다.
        val success = results.filter { it.success }
        val seen = LinkedHashSet<String>()
        // Position key interleaves calls, item by item. Item 0 of call 1 scores 1 and item 1 of
        // call 0 scores 10. It stays correct only with fewer than 10 calls.
        val ranked = success.flatMapIndexed { callIdx, r ->
            r.items.mapIndexed { itemIdx, it -> Triple(it, SourceClassifier.classify(it.url), itemIdx * 10 + callIdx) }
        }.filter { (item, _, _) ->
            item.url.isNotBlank() && seen.add(item.url.substringBefore('#').trimEnd('/'))
        }.sortedWith(compareBy({ it.second }, { it.third }))
        // 티어 2(이용자 글)는 다른 소스로 limit 를 채우지 못할 때만 남은 자리를 채운다.
        val primary = ranked.filter { it.second != SourceClassifier.TIER_FORUM }.map { it.first }
        val forum = ranked.filter { it.second == SourceClassifier.TIER_FORUM }.map { it.first }
        // Forum items only fill what primary leaves. For example, with limit 15 and 12 primary
        // items, 3 forum items are added. With 15 or more primary items, none are added.
        val merged = (primary + forum.take((limit - primary.size).coerceAtLeast(0))).take(limit)

        val trusted = ranked.count { it.second == SourceClassifier.TIER_TRUSTED }
        val forumInMerged = merged.count { SourceClassifier.classify(it.url) == SourceClassifier.TIER_FORUM }
        println("[WebSource][research] merged ${merged.size}건 (공식·학술 $trusted, 이용자 글 제외 ${forum.size - forumInMerged})")

        // Summaries are dropped when no item survives the merge.
        if (merged.isEmpty()) return emptyList()

        val combinedSummary = success.mapNotNull { it.aiSummary }.joinToString("\n\n").takeIf { it.isNotBlank() }
        return listOf(
            WebSourceResult(
                success = true,
                source = success.joinToString("+") { it.source },
                items = merged,
                aiSummary = combinedSummary
            )
        )
    }

    /**
     * 명시적으로 provider 이름을 지정해 선택 검색 (소스별 동시 호출).
     * - names == null → 모든 활성 provider 사용.
     * - names != null → 해당 provider만 사용. 미등록/비활성 제외.
     * 성공한 결과만 반환한다.
     */
    suspend fun searchSelected(
        query: String,
        perSource: Int = 10,
        names: List<String>? = null
    ): List<WebSourceResult> {
        val targets = if (names != null) {
            // findSource skips unknown and disabled names. A repeated name is searched once per
            // repeat.
            names.mapNotNull { findSource(it) }
        } else {
            getEnabledSources()
        }
        return coroutineScope {
            targets.map { source ->
                async {
                    try {
                        source.search(query, perSource)
                    } catch (e: Exception) {
                        WebSourceResult(false, source.name, error = e.message)
                    }
                }
            }.map { it.await() }.filter { it.success }
        }
    }

    /**
     * 검색 결과를 NativeSearchResult 포맷으로 변환.
     */
    fun toNativeSearchResult(results: List<WebSourceResult>): NativeSearchResult {
        val allItems = results.flatMap { it.items }
        val allSummaries = results.mapNotNull { it.aiSummary }.joinToString("\n\n")

        val sb = StringBuilder()
        if (allSummaries.isNotBlank()) {
            sb.append(allSummaries)
            sb.append("\n\n")
        }

        allItems.forEachIndexed { i, item ->
            sb.append("[${i + 1}] ${item.title}\n")
            sb.append("    ${item.url}\n")
            if (item.snippet.isNotBlank()) sb.append("    ${item.snippet}\n")
            // Content is cut to 500 characters per item to bound the output size.
            if (item.content != null) sb.append("    ${item.content.take(500)}\n")
            sb.append("\n")
        }

        return NativeSearchResult(
            allItems.isNotEmpty() || allSummaries.isNotBlank(),
            null,
            sb.toString(),
            allItems.map { NativeSearchSource(it.url, it.title, it.snippet) }
        )
    }
}
