package io.soltemex.governor

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.knowledge.KnowledgeCategory
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.knowledge.ScaleTier
import io.soltemex.platform.store.PlatformStore
import java.util.concurrent.CancellationException

/**
 * KnowledgeProvider — Knowledge 선별 + 로딩
 *
 * 3단계 전략:
 * - SMALL (< 100 문서): LLM 선별 시도, 실패 시 크기 기반 전량/부분 로딩
 * - MEDIUM (100-1,000): LLM 선별 (제목+summary)
 * - LARGE (1,000+): 로딩 없음 — Governor가 knowledge_browse 도구로 직접 탐색
 */
class KnowledgeProvider(
    private val platformStore: PlatformStore,
) {

    companion object {
        /** SMALL 임계값: 문서 수가 이 미만이면 SMALL */
        const val SMALL_THRESHOLD = 100
        /** MEDIUM 임계값: 문서 수가 이 미만이면 MEDIUM, 이상이면 LARGE */
        const val MEDIUM_THRESHOLD = 1_000
        /** Few docs 임계값: 이 이하 문서 수면 크기 체크 후 전량로딩 또는 MEDIUM 전략 */
        const val FEW_DOCS_THRESHOLD = 10
        /** Load-all 임계값: 이 이하 크기(문서 수와 무관)면 전량로딩 */
        const val LOAD_ALL_THRESHOLD = 500_000
        /** 선별된 문서 합산 크기 한도: 200KB */
        const val MAX_SELECTED_SIZE = 200_000

        /**
         * projectId → 개인 scope 매퍼.
         * 설정되면 문서 목록 필터에서 해당 개인 scope 문서를 포함한다. 기본 null.
         */
        @Volatile
        var personalScopeOf: ((Long?) -> String?)? = null

        // ── 시크릿 값 추출 — knowledge 구조화 문서의 비밀번호 컬럼 값을 자동 추출 ──

        private val SECRET_LABELS = setOf(
            "password", "passwd", "pwd", "pass",
            "비밀번호", "암호", "パスワード", "密码", "密碼", "contraseña", "mot de passe", "passwort", "senha",
        )
        private val NOT_A_VALUE = setOf(
            "password", "passwd", "string", "required", "optional", "true", "false",
            "null", "none", "example", "비밀번호",
        )
        /**
         * Matches only a double-quoted JSON value of 4 to 64 characters. Unlike KV_SECRET, the
         * bare "pass" key is accepted here.
         */
        private val JSON_SECRET = Regex(""""(?:password|passwd|pwd|pass)"\s*:\s*"([^"]{4,64})"""", RegexOption.IGNORE_CASE)
        /**
         * The value stops at whitespace, a backtick, a quote, a pipe, a comma or a semicolon, so
         * "password: hunter22, user" yields "hunter22".
         */
        private val KV_SECRET = Regex("""(?i)\b(?:password|passwd|pwd)\s*[:=]\s*[`'"]?([^\s`'"|,;]{4,64})""")

        /** 따옴표/마크다운 표식을 제거하고 시크릿 값으로 유효하면 반환 */
        private fun secretValueOrNull(raw: String): String? {
            // Trims whitespace, then markdown or quote marks, then whitespace again, so " `abc123`
            // " becomes "abc123" and "**s3cret**" becomes "s3cret".
            val v = raw.trim().trim('`', '*', '"', '\'').trim()
            // These bounds mirror the 4..64 quantifiers in both regexes, since trimming can
            // shorten a match below 4.
            if (v.length !in 4..64) return null
            if (v.any { it.isWhitespace() }) return null        // 서술 문장 배제
            if (v.lowercase() in NOT_A_VALUE) return null
            // Rejects placeholders that open with a bracket or a template sign, such as "<your
            // password>" or "${DB_PASS}".
            if (v.first() in "<{[$(") return null               // <your password> 류 placeholder
            // A run of one repeated character, such as "****" or "xxxx", is treated as masking,
            // not a value.
            if (v.all { it == v.first() }) return null          // 마스킹 런("*****")
            if ("…" in v || "..." in v) return null            // 말줄임
            return v
        }

        /**
         * 문서 본문에서 시크릿 값을 추출한다.
         * 1) credential 라벨 근처 key:value (JSON 키 / kv-line)
         * 2) knowledge 구조화 문서의 비밀번호 컬럼 값
         */
        fun extractSecretValues(text: String): Set<String> {
            // A set, so a value found by both the JSON and the key-value pattern, or in several
            // rows, is reported once.
            val out = mutableSetOf<String>()

            // 1) credential 라벨 근처 key:value
            for (m in JSON_SECRET.findAll(text)) secretValueOrNull(m.groupValues[1])?.let { out.add(it) }
            for (m in KV_SECRET.findAll(text)) secretValueOrNull(m.groupValues[1])?.let { out.add(it) }

            // 2) knowledge 구조화 문서 — password 컬럼 값
            val lines = text.lines().map { it.trim() }
            var col = -1
            // Cells are lowercased and stripped of bold and backtick marks, so a "**Password**"
            // header still matches the lowercase labels.
            fun cellsOf(t: String) = t.trim('|').split("|").map { it.trim().trim('*', '`').trim().lowercase() }
            fun isSeparator(t: String): Boolean =
                t.startsWith("|") && cellsOf(t).all { it.isNotEmpty() && it.all { c -> c == '-' || c == ':' } }
            for (i in lines.indices) {
                val t = lines[i]
                // Any non-table line resets col, so a later table without a password header never
                // reuses an earlier table's column.
                if (!t.startsWith("|")) { col = -1; continue }
                if (isSeparator(t)) continue
                val next = lines.getOrNull(i + 1)
                // A pipe row counts as a header only when the next line is a separator. It sets
                // col to the first cell matching a SECRET_LABELS entry, or -1 if none does. For
                // example, "| host | Password |" followed by "|---|---|" gives col 1, and a later
                // "| db1 | s3cret |" yields "s3cret".
                if (next != null && isSeparator(next)) {   // 헤더 행 → 컬럼 위치 학습
                    col = cellsOf(t).indexOfFirst { it in SECRET_LABELS }
                    continue
                }
                if (col >= 0) {
                    // This reads the raw cell, not cellsOf, so the value keeps its case. A row
                    // shorter than col gives null and is skipped.
                    val cell = t.trim('|').split("|").getOrNull(col)
                    cell?.let { secretValueOrNull(it)?.let { v -> out.add(v) } }
                }
            }
            return out
        }
    }

    /** knowledge tier 결정 */
    fun detectTier(projectId: Long? = null): ScaleTier {
        val count = countDocuments(projectId)
        return when {
            // Boundaries are exclusive: 99 documents is SMALL, 100 is MEDIUM, 1,000 is LARGE.
            count < SMALL_THRESHOLD -> ScaleTier.SMALL
            count < MEDIUM_THRESHOLD -> ScaleTier.MEDIUM
            else -> ScaleTier.LARGE
        }
    }

    /** 현재 scope(프로젝트/개인/전역) 문서 수 */
    private fun countDocuments(projectId: Long?): Int {
        return loadDocumentMetadataList(projectId).size
    }

    /** 카탈로그용 문서 메타데이터 목록 (content 제외 — Governor 프롬프트 주입용) */
    fun getCatalog(projectId: Long? = null): List<CatalogEntry> {
        val docs = loadDocumentMetadataList(projectId)
        return docs.map { doc ->
            CatalogEntry(
                documentId = doc.documentId,
                title = doc.title,
                note = doc.note,
                summary = doc.summary,
                contentSize = doc.contentSize.takeIf { it > 0 } ?: 0,
                scope = doc.scope,
                categoryId = doc.categoryId,
                tags = doc.tags
            )
        }
    }

    /** 카탈로그 포맷 문자열 생성 (Governor 프롬프트용) */
    fun formatCatalog(catalog: List<CatalogEntry>, includeSummary: Boolean = false): String {
        // An empty catalog yields "" so no header is injected.
        if (catalog.isEmpty()) return ""

        val sb = StringBuilder()
        sb.appendLine(GovernorPrompt.loadSection("knowledge-sections", "KP_DOC_LIST_HEADER"))
        if (includeSummary) {
            // summary 컬럼 포함 (없으면 note)
            sb.appendLine(GovernorPrompt.loadSection("knowledge-sections", "KP_DOC_TABLE_SUMMARY"))
            catalog.forEach { entry ->
                val sizeKB = "%.1fKB".format(entry.contentSize / 1024.0)
                // Prefers summary up to 80 chars, else note up to 60, else empty.
                val displaySummary = entry.summary?.take(80) ?: entry.note?.take(60) ?: ""
                // Only the last 8 characters of the document ID are shown.
                sb.appendLine("| ${entry.documentId.takeLast(8)} | ${entry.title} | $displaySummary | $sizeKB |")
            }
        } else {
            // note 기반
            sb.appendLine(GovernorPrompt.loadSection("knowledge-sections", "KP_DOC_TABLE_DESC"))
            catalog.forEach { entry ->
                val sizeKB = "%.1fKB".format(entry.contentSize / 1024.0)
                val note = entry.note?.take(60) ?: ""
                sb.appendLine("| ${entry.documentId.takeLast(8)} | ${entry.title} | $note | $sizeKB |")
            }
        }

        // 문서 제목에 API 관련 키워드 포함 시 API 문서 안내 추가
        val hasApiDoc = catalog.any { entry ->
            val titleAndDesc = "${entry.title}"
            // Only the title is checked, as a case-insensitive substring match.
            API_DOC_MARKERS.any { titleAndDesc.contains(it, ignoreCase = true) }
        }
        if (hasApiDoc) {
            sb.appendLine()
            sb.appendLine(GovernorPrompt.loadSection("knowledge-sections", "KP_API_DOC_NOTICE"))
        }

        return sb.toString()
    }

    /** API 문서 판정용 제목 마커 */
    private val API_DOC_MARKERS = listOf("API", "OpenAPI", "Swagger", "REST", "endpoint")

    /**
     * 카테고리 목록 조회 (대분류별 인덱스)
     */
    fun getCategoryIndex(scope: String? = null): List<KnowledgeCategory> {
        return platformStore.listKnowledgeCategories(scope)
    }

    /**
     * 카테고리 인덱스를 Governor 프롬프트용 텍스트로 포맷팅
     */
    fun formatCategoryIndex(categories: List<KnowledgeCategory>): String {
        // An empty category list yields "" so no header or browse hint is injected.
        if (categories.isEmpty()) return ""
        val sb = StringBuilder()
        sb.appendLine(GovernorPrompt.loadSection("knowledge-sections", "KP_CATEGORY_INDEX_HEADER"))
        sb.appendLine(GovernorPrompt.loadSection("knowledge-sections", "KP_CATEGORY_TABLE"))
        for (cat in categories) {
            val sizeKB = "%.1fKB".format(cat.totalSize / 1024.0)
            sb.appendLine("| ${cat.categoryId} | ${cat.name} | ${cat.summary.take(80)} | ${cat.docCount} | $sizeKB |")
        }
        sb.appendLine()
        sb.appendLine(GovernorPrompt.loadSection("knowledge-sections", "KP_CATEGORY_BROWSE_HINT"))
        return sb.toString()
    }

    /** 카탈로그 항목 (Governor에 전달하는 경량 메타데이터) */
    data class CatalogEntry(
        val documentId: String,
        val title: String,
        val note: String?,
        val summary: String?,
        val contentSize: Int,
        val scope: String,
        val categoryId: String?,
        val tags: String?,
    )

    /**
     * document ID 목록으로 문서 직접 로딩
     *
     * 별도 LLM 선별 없이 ID로 바로 로딩. 존재하지 않는 ID는 건너뛴다.
     *
     * @param documentIds 로딩할 문서 ID 목록
     * @return 로딩된 문서 합산 텍스트
     */
    fun loadDocuments(documentIds: List<String>): String {
        /**
         * Unknown IDs are skipped. Order follows the input, and a repeated ID is loaded twice.
         */
        val docs = documentIds.mapNotNull { platformStore.getKnowledgeDocument(it) }
        return mergeDocuments(docs)
    }

    /**
     * 전략별 문서 로딩 (SMALL/MEDIUM/LARGE)
     *
     * 1. 1,000개 이상 → LARGE: knowledge_browse 도구로 Governor가 직접 조회 (null 반환)
     * 2. 100개 미만 → SMALL: LLM 선별 시도, 실패 시 크기 기반 로딩
     * 3. 100~1,000개 → MEDIUM: LLM 선별 (제목+summary)
     *
     * @param projectId 프로젝트 ID (null = 전역 scope만)
     * @param intent 유저 의도 (LLM 선별 시 사용)
     * @param domain 대상 시스템 도메인 (LLM 선별 프롬프트에 사용)
     * @param llmProvider LLM 프로바이더 (선별 시 사용)
     * @param llmModel LLM 모델명
     * @return 로딩된 문서 텍스트 (null = 로딩 없음)
     */
    suspend fun loadForIntent(
        projectId: Long? = null,
        intent: String? = null,
        domain: String? = null,
        llmProvider: LlmProvider? = null,
        llmModel: String? = null,
    ): String? {
        val tier = detectTier(projectId)

        // 1,000개 이상 → Governor가 knowledge_browse 도구로 직접 탐색
        if (tier == ScaleTier.LARGE) {
            val totalDocs = countDocuments(projectId)
            println("[KNOWLEDGE] LARGE tier ($totalDocs docs) — Governor must use knowledge_browse tool")
            // LARGE loads no document text at all; null tells the caller nothing was injected.
            return null
        }

        val docs = loadDocumentList(projectId)

        // Null, not "", when no document survives scope and content filtering; no LLM call is
        // made.
        if (docs.isEmpty()) return null

        return when (tier) {
            ScaleTier.SMALL -> loadSmall(docs, intent, domain, llmProvider, llmModel)
            ScaleTier.MEDIUM -> loadMedium(docs, intent, domain, llmProvider, llmModel)
            // Unreachable, since LARGE returned above; the branch keeps the when exhaustive.
            ScaleTier.LARGE -> null // 위에서 이미 처리됨
        }
    }

    /**
     * SMALL: 적응형 로딩 — fail-safe
     *
     * 규칙:
     * - LLM이 있고 문서가 2개 이상이면 LLM 선별 시도 → 실패 시 아래 크기 기반 전략
     * - 문서 10개 이하 + 크기 <= LOAD_ALL_THRESHOLD: 전량 로딩
     * - 문서 10개 이하 + 크기 > LOAD_ALL_THRESHOLD: MEDIUM 전략
     * - 크기 <= LOAD_ALL_THRESHOLD: 전량 로딩
     * - 그 외: LLM 선별 → 실패 시 크기 기반 fallback (MAX_SELECTED_SIZE 한도)
     */
    private suspend fun loadSmall(
        docs: List<KnowledgeDocument>,
        intent: String?,
        domain: String?,
        llmProvider: LlmProvider?,
        llmModel: String?,
    ): String? {
        val totalSize = docs.sumOf { it.content?.length ?: 0 }

        // LLM 선별 시도 — 실패 시에만 크기 기반 fallback
        if (llmProvider != null && docs.size > 1) {
            val selected = selectByLlm(docs, intent, domain, llmProvider, llmModel, useSummary = false)
            if (selected != null) {
                // An empty list means the LLM answered NONE, so nothing is loaded. This is unlike
                // null, which falls through to size-based loading.
                if (selected.isEmpty()) {
                    println("[KNOWLEDGE] SMALL/LLM selected none of ${docs.size} docs (domain hint=${domain ?: "-"})")
                    return null
                }
                val selectedSize = selected.sumOf { it.content?.length ?: 0 }
                println("[KNOWLEDGE] SMALL/LLM selected ${selected.size}/${docs.size} docs, ${selectedSize / 1024}KB (domain hint=${domain ?: "-"}): ${selected.joinToString(" | ") { it.title }}")
                return mergeDocuments(selected)
            } else {
                println("[KNOWLEDGE] SMALL/LLM selection failed → loading all (fail-safe)")
            }
        }

        // fallback (LLM 미설정 또는 선별 실패): 크기별 전략
        val selected = when {
            // Branch order matters: the few-docs checks run before the generic size check. 8 docs
            // totalling 600,000 chars go to MEDIUM, while 50 docs totalling 400,000 chars load in
            // full.
            docs.size <= FEW_DOCS_THRESHOLD && totalSize <= LOAD_ALL_THRESHOLD -> {
                // Few docs AND low size → load all (no selection needed)
                println("[KNOWLEDGE] SMALL/Few docs (${docs.size}): loading all ${totalSize / 1024}KB")
                return mergeDocuments(docs)
            }
            docs.size <= FEW_DOCS_THRESHOLD && totalSize > LOAD_ALL_THRESHOLD -> {
                // Few docs but large size → use MEDIUM strategy
                println("[KNOWLEDGE] SMALL/Few large docs (${docs.size} docs, ${totalSize / 1024}KB) → MEDIUM strategy")
                // When a provider is set, loadMedium asks the LLM again, this time with summaries.
                return loadMedium(docs, intent, domain, llmProvider, llmModel)
            }
            totalSize <= LOAD_ALL_THRESHOLD -> {
                // More docs + size OK → load all
                println("[KNOWLEDGE] SMALL/Load all: ${docs.size} docs, ${totalSize / 1024}KB")
                return mergeDocuments(docs)
            }
            llmProvider == null -> {
                // LLM 없고 크면 size 기반 fallback
                println("[KNOWLEDGE] SMALL/Fallback: loading by size until ${MAX_SELECTED_SIZE / 1024}KB")
                return loadBySize(docs)
            }
            else -> {
                // 크면 LLM 선별
                val sel = selectByLlm(docs, intent, domain, llmProvider, llmModel, useSummary = false)
                // Here an empty selection falls back to size loading instead of returning null as
                // above.
                if (sel != null && sel.isNotEmpty()) sel else {
                    println("[KNOWLEDGE] SMALL/Fallback: loading by size until ${MAX_SELECTED_SIZE / 1024}KB")
                    return loadBySize(docs)
                }
            }
        }

        // Only the else branch reaches this point; every other branch returns early.
        val selectedSize = selected.sumOf { it.content?.length ?: 0 }
        println("[KNOWLEDGE] SMALL/LLM selected: ${selected.size}/${docs.size} docs, ${selectedSize / 1024}KB")
        return mergeDocuments(selected)
    }

    /**
     * MEDIUM: catalog+summary 기반 선별, 모든 문서를 후보로 사용
     *
     * LLM으로 title/summary를 보고 관련 문서만 선별
     */
    private suspend fun loadMedium(
        docs: List<KnowledgeDocument>,
        intent: String?,
        domain: String?,
        llmProvider: LlmProvider?,
        llmModel: String?,
    ): String? {
        println("[KNOWLEDGE] MEDIUM tier: ${docs.size} docs — catalog+summary based selection")

        // No keyword filtering: pass all docs to LLM for semantic selection
        val candidates = docs

        if (llmProvider == null) {
            // No LLM: fallback to size-based selection
            println("[KNOWLEDGE] MEDIUM/Fallback: loading by size until ${MAX_SELECTED_SIZE / 1024}KB")
            return loadBySize(candidates)
        }

        // LLM judged no relevant docs → empty means nothing to load
        val selected = selectByLlm(candidates, intent, domain, llmProvider, llmModel, useSummary = true)
        // For MEDIUM too, a NONE verdict returns null without a size-based fallback.
        if (selected != null && selected.isEmpty()) {
            println("[KNOWLEDGE] MEDIUM/LLM selected none (domain hint=${domain ?: "-"})")
            return null
        }
        if (selected != null && selected.isNotEmpty()) {
            val selectedSize = selected.sumOf { it.content?.length ?: 0 }
            println("[KNOWLEDGE] MEDIUM/LLM selected: ${selected.size}/${docs.size} docs, ${selectedSize / 1024}KB")
            return mergeDocuments(selected)
        }

        // LLM selection failed: fallback to size-based selection
        println("[KNOWLEDGE] MEDIUM/Fallback: loading by size until ${MAX_SELECTED_SIZE / 1024}KB")
        return loadBySize(candidates)
    }

    /**
     * LLM 기반 문서 선별 (SMALL/MEDIUM 공용)
     *
     * useSummary = false: title + note
     * useSummary = true: title + summary (summary 없으면 note)
     *
     * @return 선별된 문서 목록. null = 선별 실패 → 호출자가 fallback 로딩.
     *         emptyList() = LLM이 관련 문서 없음 판정(NONE) → 0개 선별이 정당.
     */
    private suspend fun selectByLlm(
        docs: List<KnowledgeDocument>,
        intent: String?,
        domain: String?,
        llmProvider: LlmProvider,
        llmModel: String?,
        useSummary: Boolean,
    ): List<KnowledgeDocument>? {
        // The catalog is numbered from 1; the parser above depends on this numbering to map
        // replies back to docs.
        val catalog = docs.mapIndexed { idx, doc ->
            val sizeKB = "%.1f".format((doc.content?.length ?: 0) / 1024.0)
            if (useSummary && !doc.summary.isNullOrBlank()) {
                // summary 기반
                "[${idx + 1}] ${doc.title} (${sizeKB}KB) — ${doc.summary}"
            } else {
                // note 기반
                "[${idx + 1}] ${doc.title} (${sizeKB}KB) ${doc.note ?: ""}"
            }
        }.joinToString("\n")

        val prompt = buildString {
            appendLine("사용자 요청: ${intent ?: "(없음)"}")
            if (!domain.isNullOrBlank()) appendLine("대상 시스템: $domain")
            appendLine()
            appendLine(GovernorPrompt.loadSection("knowledge-sections", "KP_SELECT_INSTRUCTION"))
            appendLine()
            appendLine(catalog)
        }

        return try {
            val response = llmProvider.call(LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                model = llmModel ?: llmProvider.defaultModel,
                maxTokens = 100,
                params = mapOf("temperature" to "0"),
                systemPrompt = "You are a document selector. Return only comma-separated numbers, or NONE.",
                perfTag = "SELECT_KNOWLEDGE_DOCS",
            ))

            // 1부터 시작하는 문서 번호
            val numbers = Regex("""\d+""").findAll(response.content)
                .map { it.value.toInt() }
                .filter { it in 1..docs.size }
                .distinct()
                .toList()

            // NONE 응답 = LLM이 관련 문서 없다고 판정 → emptyList (정당한 0개 선별)
            // NONE도 아니고 번호도 없으면 = 유의미한 응답 없음 → null (호출자 fallback)
            if (numbers.isEmpty() && !response.content.trim().uppercase().startsWith("NONE")) {
                // Numbers outside 1..docs.size are dropped and repeats removed. With 5 docs, "3,
                // 1, 3, 42" gives [3, 1]. A reply with no usable number counts as NONE only if it
                // starts with "NONE"; otherwise null tells the caller to fall back.
                return null
            }

            // Documents come back in the order the LLM listed them, not catalog order.
            numbers.map { docs[it - 1] }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so a cancelled coroutine is not
            // turned into a fallback load.
            throw e
        } catch (e: Exception) {
            println("[KNOWLEDGE] LLM selection failed: ${e.message}")
            null  // 선별 실패 — fallback 로딩은 호출자가 담당
        }
    }

    /** 크기(content 길이) 기반 fallback: 가장 큰 문서부터 채움 */
    private fun loadBySize(docs: List<KnowledgeDocument>): String {
        val sortedBySize = docs.sortedByDescending { it.content?.length ?: 0 }
        var totalSize = 0
        val selected = mutableListOf<KnowledgeDocument>()

        for (doc in sortedBySize) {
            val docSize = doc.content?.length ?: 0
            // The first (largest) document is always taken even if it alone exceeds the limit. The
            // loop stops at the first overflow: with sizes 150k, 80k and 40k, only 150k is loaded,
            // because 80k would reach 230k and the 40k document is never reached.
            if (totalSize + docSize > MAX_SELECTED_SIZE && selected.isNotEmpty()) break
            selected.add(doc)
            totalSize += docSize
        }

        return mergeDocuments(selected)
    }

    /** 문서 목록을 텍스트로 합침 */
    private fun mergeDocuments(docs: List<KnowledgeDocument>): String {
        if (docs.isEmpty()) return ""

        // Each document becomes a "###" title line with its ID, a note and size line, then the
        // content, with documents separated by "---".
        val merged = docs.joinToString("\n\n---\n\n") { doc ->
            val sizeKB = "%.1f".format((doc.content?.length ?: 0) / 1024.0)
            "### ${doc.title} (${doc.documentId})\n" +
                "> ${doc.note ?: "참고 문서"} | size=${sizeKB}KB\n\n" +
                (doc.content ?: "")
        }

        // 병합된 본문에서 시크릿 값을 추출해 콜백에 전달
        val cb = onSecretValues
        // Extraction runs only when a callback is set. It scans the merged text, headers included,
        // and the callback sees only non-empty sets.
        if (cb != null) {
            val values = extractSecretValues(merged)
            if (values.isNotEmpty()) cb(values)
        }

        return merged
    }

    /** 병합된 문서에서 추출한 시크릿 값을 받는 콜백 */
    @Volatile
    var onSecretValues: ((Set<String>) -> Unit)? = null

    private fun loadDocumentList(projectId: Long?): List<KnowledgeDocument> {
        val allDocs = mutableListOf<KnowledgeDocument>()

        // 1. DB: platform.knowledge_document
        //    personalScopeOf 가 설정되면 해당 개인 scope 문서를, 아니면 전역(global/빈 값/NONE) 문서를 포함.
        //    현재 프로젝트 scope 문서는 항상 포함.
        val dbDocs = platformStore.listKnowledgeDocuments(null)
        // A null from the mapper, or no mapper, means the global scope rule below applies.
        val personalScope = personalScopeOf?.invoke(projectId)
        allDocs.addAll(dbDocs.filter { doc ->
            val scopeMatch = if (personalScope != null)
                doc.scope == personalScope
            else
                doc.scope == "global" || doc.scope.isBlank() || doc.scope == "NONE"
            // Documents scoped to the current project are added on top of either scope rule.
            scopeMatch || (projectId != null && doc.scope == "project:$projectId")
        })

        // 2. 내용 없는 문서 제외 + 제목 기준 중복 제거
        val seen = mutableSetOf<String>()
        // Blank content is dropped before deduplication, so an empty document never shadows a
        // later one with the same title. The first document per lowercased, trimmed title wins.
        return allDocs
            .filter { !it.content.isNullOrBlank() }
            .filter { seen.add(it.title.lowercase().trim()) }
    }

    /** 메타데이터만 조회 (content 제외) — Governor 프롬프트 카탈로그 주입 등 content 불필요 용도 */
    private fun loadDocumentMetadataList(projectId: Long?): List<KnowledgeDocument> {
        val allDocs = mutableListOf<KnowledgeDocument>()

        // platform.knowledge_document (metadata only — content 제외)
        // scope 필터는 loadDocumentList 와 동일 규칙
        val dbDocs = platformStore.listKnowledgeDocumentsMetadata(null)
        val personalScope = personalScopeOf?.invoke(projectId)
        allDocs.addAll(dbDocs.filter { doc ->
            val scopeMatch = if (personalScope != null)
                doc.scope == personalScope
            else
                doc.scope == "global" || doc.scope.isBlank() || doc.scope == "NONE"
            scopeMatch || (projectId != null && doc.scope == "project:$projectId")
        })

        val seen = mutableSetOf<String>()
        // Same scope and title rules as loadDocumentList, but without the content filter, since
        // content is not loaded here.
        return allDocs
            .filter { seen.add(it.title.lowercase().trim()) }
    }
}
