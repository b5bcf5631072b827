/*
 * Turns one workflow run's node records into a single Markdown-style text report. format checks
 * first for an HTTP 401/403 error and returns a localized auth-failure sentence. It returns null
 * unless the run completed or ended early, and otherwise delegates to formatRich. formatRich joins
 * a header, a data-results section, an action-results section and a compact per-node list. The
 * data section keeps successful TRANSFORM outputs and selected ACT outputs, drops nodes whose id
 * or output looks like login, token or message-building work, and renders each JSON value as
 * lists, tables or fenced "chart" JSON specs. Nothing holds state between calls.
 */
package io.soltemex.hlw.runner

import io.soltemex.hlw.model.HlwNodeType
import io.soltemex.hlw.model.HlwStatus
import io.soltemex.hlw.model.HlwWorkflow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * HlwResultFormatter — HLW 실행 결과를 사람이 읽을 수 있게 포맷
 *
 * 입력: intent + HlwExecutionResult + HlwWorkflow (노드 label 포함)
 * 출력: 구조화된 결과 텍스트
 *
 * 출력 구조:
 * 1. 헤더 (상태, 소요시간)
 * 2. 핵심 데이터 결과 (TRANSFORM / 데이터 반환 ACT 노드의 output 렌더)
 *    - 객체 배열 → 표 형태
 *    - 중첩 배열 → 묶음별 항목 수
 * 3. 실제 액션 결과 (ACT 노드의 output — 파일생성/API응답/메일발송 등)
 * 4. (숨김) 인증/토큰 관련 노드는 제외
 * 5. 노드별 실행 상세 (compact)
 */
object HlwResultFormatter {

    // ═══════════════════════════════════════════════════════════
    // 필터 헬퍼 — 토큰/로그인/내부 데이터 노드 구분
    // ═══════════════════════════════════════════════════════════

    /**
     * 출력이 토큰/인증 관련인지 판별 (JWT, Bearer 토큰 등).
     * 노드 ID와 무관하게 출력 내용으로 판별.
     */
    private fun isTokenLikeOutput(output: String): Boolean {
        // Strips whitespace and then surrounding quotes, because callers pass
        // JsonElement.toString(), which wraps a string output in quotes; the first rule then needs
        // the eyJ prefix, more than 50 chars and no space.
        val s = output.trim().trim('"')
        // JWT: eyJ 로 시작하고 매우 긴 문자열 (50자 초과)
        if (s.startsWith("eyJ") && s.length > 50 && !s.contains(" ")) return true
        // 토큰/인증 키워드 + JWT 패턴
        if (output.contains("token") || output.contains("Token")) {
            // Precedence is a || (b && c && d && e). Any "eyJ" with a token keyword matches, or
            // else a single-line output longer than 200 characters that is not a JSON object or
            // array. The length and line checks use the raw output, not the trimmed s.
            if (output.contains("eyJ") || output.length > 200 && !output.contains("\n") &&
                !s.startsWith("{") && !s.startsWith("[")) return true
        }
        // The keyword test is case-sensitive to "token" and "Token" only, so an output containing
        // just "TOKEN" falls through to here unless it matched the first rule.
        return false
    }

    /** 로그인/인증 관련 노드 여부 (노드 ID 기반 — 최종 결과에서 숨김) */
    private fun isLoginNode(nodeId: String): Boolean {
        // Matching is by substring anywhere in the lowercased id, so both "Auth-Step" and
        // "x_login_2" are treated as login nodes.
        val lower = nodeId.lowercase()
        return lower.contains("login") || lower.contains("auth") ||
               lower.contains("inject-token") || lower.contains("cached_token")
    }

    /** 토큰 추출 노드 여부 — 노드 ID 또는 출력 내용으로 판별 */
    private fun isTokenExtractNode(nodeId: String, output: String?): Boolean {
        // Either signal is enough: an id containing both "extract" and "token" in any order (for
        // example "token-extract"), or an output that isTokenLikeOutput flags; a null output
        // leaves only the id test.
        val lower = nodeId.lowercase()
        // 노드 ID 기반
        if (lower.contains("extract") && lower.contains("token")) return true
        // 출력 내용 기반: 토큰 형태의 출력
        if (output != null && isTokenLikeOutput(output)) return true
        return false
    }

    /**
     * 메시지 구성 노드 — Slack/메일 메시지 본문을 만드는 노드.
     * 데이터 결과에서 제외.
     *
     * 패턴: build-slack-message, format-mail-content, build-email-message 등
     */
    private fun isMessageBuildNode(nodeId: String): Boolean {
        // Substring tests on the lowercased id, so "build-email-body" matches through
        // "build-email" and "daily-slack-message" through "slack-message".
        val lower = nodeId.lowercase()
        // 메시지 구성 노드 패턴
        return lower.contains("build-slack") || lower.contains("build-mail") ||
               lower.contains("build-email") || lower.contains("slack-message") ||
               lower.contains("mail-message") || lower.contains("email-message") ||
               lower.contains("format-slack") || lower.contains("format-mail") ||
               lower.contains("format-email")
    }

    /** extract-XXX 노드 여부 (id가 "extract-"로 시작하고 token 관련이 아닌 노드) */
    private fun isDataExtractNode(nodeId: String): Boolean {
        val lower = nodeId.lowercase()
        // An id such as "extract-tokens" is excluded because it contains "token", so it is never
        // grouped with the data-extract nodes.
        return lower.startsWith("extract-") && !lower.contains("token")
    }

    // ═══════════════════════════════════════════════════════════
    // 다국어 헬퍼
    // ═══════════════════════════════════════════════════════════

    private fun isEn(lang: String?): Boolean {
        // A null lang counts as English; otherwise a code starting with "en" (for example "en-US")
        // or the word "english" does.
        if (lang == null) return true
        val l = lang.lowercase()
        return l.startsWith("en") || l == "english"
    }

    /**
     * lang 코드를 언어별 정규 키("en","ko","ja","zh-CN","zh-TW","es","fr","de","vi","id")로 매핑.
     * 알 수 없거나 null이면 "en".
     */
    private fun langKey(lang: String?): String {
        // Only the "ko" and "ja" keys change the text chosen by localize; every other key,
        // including null input, ends in its English branch.
        if (lang == null) return "en"
        val l = lang.lowercase()
        return when {
            l.startsWith("ko") -> "ko"
            l.startsWith("ja") -> "ja"
            // These Traditional-Chinese tests must come before the plain "zh" prefix, or "zh-TW"
            // would map to "zh-CN".
            l.startsWith("zh-tw") || l == "zh-hant" -> "zh-TW"
            l.startsWith("zh") -> "zh-CN"
            l.startsWith("es") -> "es"
            l.startsWith("fr") -> "fr"
            l.startsWith("de") -> "de"
            l.startsWith("vi") -> "vi"
            l.startsWith("id") -> "id"
            else -> "en"
        }
    }

    /**
     * langKey 기준으로 문자열 선택: ko → 한국어, ja → 일본어(없으면 영어), 그 외 → 영어.
     */
    private fun localize(lang: String?, ko: String, en: String, ja: String? = null): String = when (langKey(lang)) {
        "ko" -> ko
        "ja" -> ja ?: en
        else -> en
    }

    // ═══════════════════════════════════════════════════════════
    // 1. formatRich — 요약 (헤더 + 데이터 결과 + 액션 + compact 노드)
    // ═══════════════════════════════════════════════════════════

    fun formatRich(
        hlwResult: HlwExecutionResult,
        workflow: HlwWorkflow,
        lang: String? = null
    ): String = buildString {
        // 1) 헤더
        append(buildHeader(hlwResult, workflow, lang))
        // Separates the header, which already ends with its own line breaks, from the sections
        // below.
        appendLine()

        // 2) 핵심 데이터 결과 + 액션 결과 + compact 노드 정보
        val dataResults = buildCoreDataResults(hlwResult, workflow, lang)
        // Both sections are built first so each can be skipped when blank; an empty section adds
        // no lines.
        val actResults = buildActionResults(hlwResult, lang)
        if (dataResults.isNotBlank()) { append(dataResults); appendLine() }
        if (actResults.isNotBlank()) { append(actResults); appendLine() }
        // This blank line is always emitted, even when both sections above were skipped.
        appendLine()
        append(buildCompactNodeList(hlwResult, lang))
    }

    // ═══════════════════════════════════════════════════════════
    // 2. format — 결과 텍스트 생성 (인증 실패 우선 안내)
    // ═══════════════════════════════════════════════════════════

    fun format(
        intent: String,
        hlwResult: HlwExecutionResult,
        workflow: HlwWorkflow,
        lang: String? = null
    ): String? {
        // find returns the first record in execution order whose error mentions "HTTP 401" or
        // "HTTP 403". The check runs before the status test, so an auth error yields this message
        // even for failed or aborted runs.
        val authFail = hlwResult.nodeRecords.find {
            it.error?.let { err -> err.contains("HTTP 401") || err.contains("HTTP 403") } == true
        }
        if (authFail != null) {
            val nodeId = authFail.nodeId
            // Any "401" in the error text selects 401, otherwise 403; for example "HTTP 403, retry
            // 401" is reported as "401 Unauthorized".
            val errorContext = if (authFail.error?.contains("401") == true) "401 Unauthorized" else "403 Forbidden"
            // No Japanese text is passed, so ja falls back to the English sentence.
            return localize(
                lang,
                "'$nodeId' 단계에서 인증 실패($errorContext)가 발생했습니다. 계정의 접근 권한을 확인해주세요.",
                "Authentication failed at step '$nodeId' ($errorContext). Please verify account access permissions."
            )
        }
        // Without an auth error, FAILED and ABORTED runs produce null instead of a report.
        if (hlwResult.status != HlwExecutionStatus.COMPLETED && hlwResult.status != HlwExecutionStatus.ENDED_EARLY) return null
        return formatRich(hlwResult, workflow, lang)
    }

    // ═══════════════════════════════════════════════════════════
    // 헤더
    // ═══════════════════════════════════════════════════════════

    private fun buildHeader(result: HlwExecutionResult, workflow: HlwWorkflow, lang: String?): String = buildString {
        // Completed and ended-early runs share the same icon and differ only in the status label.
        val (statusIcon, statusText) = when (result.status) {
            HlwExecutionStatus.COMPLETED -> "✅" to localize(lang, "완료", "complete", "完了")
            HlwExecutionStatus.ENDED_EARLY -> "✅" to localize(lang, "조기 완료", "ended early", "早期完了")
            HlwExecutionStatus.FAILED -> "❌" to localize(lang, "실패", "failed", "失敗")
            HlwExecutionStatus.ABORTED -> "⛔" to localize(lang, "중단", "aborted", "中断")
        }
        // Milliseconds become seconds with one decimal, for example 12345 → "12.3"; String.format
        // uses the JVM default locale for the decimal separator.
        val duration = "%.1f".format(result.totalDurationMs / 1000.0)
        val nodeCount = result.nodeRecords.size
        // Only SUCCESS and FAILED are counted, so records with other statuses are in nodeCount but
        // in neither count; the failure part is printed only when failCount > 0.
        val successCount = result.nodeRecords.count { it.status == HlwStatus.SUCCESS }
        val failCount = result.nodeRecords.count { it.status == HlwStatus.FAILED }

        // The Japanese variant here is the same text as the English one.
        append(localize(
            lang,
            "$statusIcon **${workflow.name}** — $statusText (${duration}초, ${nodeCount}노드, ${successCount}성공${if (failCount > 0) " ${failCount}실패" else ""})",
            "$statusIcon **${workflow.name}** — $statusText (${duration}s, $nodeCount nodes, $successCount ok${if (failCount > 0) " $failCount failed" else ""})",
            "$statusIcon **${workflow.name}** — $statusText (${duration}s, $nodeCount nodes, $successCount ok${if (failCount > 0) " $failCount failed" else ""})",
        ))
        appendLine()

        // The run-level error is cut to its first 200 characters.
        result.error?.let { error ->
            appendLine("  ⚠ ${error.take(200)}")
        }

        // DECIDE 분기 정보
        val decideResults = result.nodeRecords.filter {
            // Only DECIDE nodes that recorded a branch; each gets one line in record order,
            // labelled through nodeLabel.
            it.nodeType == HlwNodeType.DECIDE && it.selectedBranch != null
        }
        if (decideResults.isNotEmpty()) {
            for (dr in decideResults) {
                val label = nodeLabel(dr.nodeId, workflow)
                appendLine("  🔀 $label → **${dr.selectedBranch}**")
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 핵심 데이터 결과 — TRANSFORM 노드 output에서 추출/분석
    // ═══════════════════════════════════════════════════════════

    /**
     * 워크플로우 전체에서 "실제 데이터 결과"를 추출해서 렌더.
     *
     * 전략:
     * 1. TRANSFORM 출력 + 후속 TRANSFORM이 소비하지 않는 ACT 데이터 출력을 수집 (토큰/로그인 제외)
     * 2. 분석/연산 노드(extract-XXX 외)가 있으면 그것들을 표시
     * 3. extract만 있고 분석이 없으면 마지막 extract 2개를 직접 표시
     */
    private fun buildCoreDataResults(
        result: HlwExecutionResult,
        workflow: HlwWorkflow,
        lang: String?
    ): String = buildString {
        // 모든 TRANSFORM 출력 수집 (토큰/로그인 제외)
        val allTransforms = result.nodeRecords.filter {
            // The output != null check makes output.toString() JSON text; string outputs come out
            // quoted, which is why isTokenLikeOutput trims quotes.
            it.output != null &&
            it.nodeType == HlwNodeType.TRANSFORM &&
            it.status == HlwStatus.SUCCESS &&
            !isLoginNode(it.nodeId) &&
            !isTokenExtractNode(it.nodeId, it.output.toString()) &&
            !isTokenLikeOutput(it.output.toString()) &&
            !isMessageBuildNode(it.nodeId)
        }

        // ACT 노드 중 후속 transform이 소비하지 않는 "데이터 반환" 노드
        // API 조회형 workflow에서 D[fetch] → T[analyze] 패턴: fetch가 ACT이고 analyze가 TRANSFORM
        // 후속 TRANSFORM에 의해 소비되는 ACT 노드는 중복이므로 제외
        val transformInputVars = workflow.nodes
            .filter { it.type == HlwNodeType.TRANSFORM }
            .mapNotNull { it.input }
            .toSet()
        // A node counts as consumed when its declared output variable is the input of any
        // TRANSFORM. For example, if fetch outputs "orders" and analyze has input "orders", fetch
        // is left out of the data results.
        val consumedByTransform = workflow.nodes
            .filter { it.output != null && it.output in transformInputVars }
            .map { it.id }.toSet()
        // Unlike the transform filter, this one applies neither isTokenExtractNode nor
        // isMessageBuildNode; isCommandDataOutput removes HTTP-call and action records and empty
        // objects.
        val commandDataNodes = result.nodeRecords.filter {
            it.output != null &&
            it.nodeType == HlwNodeType.ACT &&
            it.status == HlwStatus.SUCCESS &&
            !isLoginNode(it.nodeId) &&
            !isTokenLikeOutput(it.output.toString()) &&
            isCommandDataOutput(it.output!!) &&
            it.nodeId !in consumedByTransform
        }

        // Transforms come first and ACT records after, so "last" below means the last entry of
        // this list, which is an ACT data node whenever one exists, not the last node executed.
        val combinedData = allTransforms + commandDataNodes

        if (combinedData.isNotEmpty()) {
            // 분석/연산 노드와 데이터 추출 노드로 분리
            // 명시적 extract-XXX 패턴: "소스 데이터"로 분리
            val analysisNodes = combinedData.filter { !isDataExtractNode(it.nodeId) }
            // Extract nodes are used only when there are no analysis nodes at all.
            val extractNodes = combinedData.filter { isDataExtractNode(it.nodeId) }

            // 분석 노드가 있으면 분석 노드들 우선 표시
            val resultRecords = when {
                // For example, with only extract-a, extract-b and extract-c, the records shown are
                // extract-b and extract-c.
                analysisNodes.isNotEmpty() -> analysisNodes
                else -> extractNodes.takeLast(2)
            }

            // Duplicates are keyed on the first 200 characters of each output's JSON text, so two
            // outputs that differ only after that point collapse to the first one.
            if (resultRecords.isNotEmpty()) {
                // 동일 output 노드 중복 제거 (같은 데이터가 여러 노드로 생성된 경우 첫 번째만 표시)
                val deduplicated = resultRecords.distinctBy { it.output.toString().take(200) }

                // 여러 개면 마지막 노드와 TRANSFORM 노드는 결과로, 나머지는 "소스 데이터"로 표시
                val lastNodeId = deduplicated.lastOrNull()?.nodeId
                val showRecords: List<HlwNodeExecutionRecord>
                val sourceRecords: List<HlwNodeExecutionRecord>
                // With two or more records, the last one and every TRANSFORM are rendered in full,
                // and the other ACT records become source summaries. For example, [T1, A1, A2]
                // shows T1 and A2 and summarizes A1; a single record is always shown in full.
                if (lastNodeId != null && deduplicated.size > 1) {
                    showRecords = deduplicated.filter { it.nodeId == lastNodeId || it.nodeType == HlwNodeType.TRANSFORM }
                    sourceRecords = deduplicated.filter { it.nodeId != lastNodeId && it.nodeType != HlwNodeType.TRANSFORM }
                } else {
                    showRecords = deduplicated
                    sourceRecords = emptyList()
                }

                // 데이터 결과 섹션
                appendLine()
                appendLine(localize(lang, "**📊 데이터 결과:**", "**📊 Data Results:**", "**📊 データ結果:**"))
                appendLine()

                for (record in showRecords) {
                    // The filters above already require a non-null output; continue only guards
                    // the smart cast.
                    val output = record.output ?: continue
                    val label = nodeLabel(record.nodeId, workflow)
                    // formatJsonValue returns null for JsonNull and for object arrays with no
                    // scalar columns; such records add nothing to the section.
                    formatJsonValue(output, label, lang)?.let { append(it) }
                }

                // 소스 데이터 요약 (배열→건수, 객체→키:값 미리보기)
                if (sourceRecords.isNotEmpty()) {
                    appendLine(localize(lang, "**📥 조회 데이터:**", "**📥 Source Data:**", "**📥 ソースデータ:**"))
                    for (src in sourceRecords) {
                        val output = src.output ?: continue
                        val label = nodeLabel(src.nodeId, workflow)
                        // A count wins over a preview. For example, {"content":[5 items]} gives "5
                        // items", {"total":3} gives "total: 3", and an object with no arrays whose
                        // preview exceeds 200 chars gives "fetched".
                        val cnt = countDataItems(output)
                        val preview = briefValue(output)
                        if (cnt != null) {
                            appendLine("  - **$label**: ${localize(lang, "${cnt}건", "$cnt items", "${cnt}件")}")
                        } else if (preview != null) {
                            appendLine("  - **$label**: $preview")
                        } else {
                            appendLine("  - **$label**: ${localize(lang, "조회 완료", "fetched", "取得完了")}")
                        }
                    }
                    // Blank line closes the source-data block.
                    appendLine()
                }
            }
        }
    }

    /** 소스 데이터의 간단한 값 미리보기 (단순 값/객체만). 비었거나 200자 초과면 null. */
    private fun briefValue(json: JsonElement): String? = when (json) {
        is JsonPrimitive -> json.content.trim().let { if (it.isNotEmpty() && it.length <= 200) it else null }
        is JsonObject -> json.entries.joinToString(", ") { (k, v) -> "$k: ${formatCellValue(v)}" }
            .trim().let { if (it.length in 1..200) it else null }
        else -> null  // 배열/복잡 → 건수 표시로 위임
    }

    /**
     * 데이터 소스 요소 건수 추정. 배열이면 size, 객체 안의 배열(content 등)이면 그 size.
     * 배열이 없는 객체나 스칼라는 null.
     */
    private fun countDataItems(json: JsonElement): Int? = when (json) {
        is JsonArray -> json.size
        is JsonObject -> (json["content"] as? JsonArray)?.size
            ?: json.values.filterIsInstance<JsonArray>().firstOrNull()?.size
        else -> null
    }

    /**
     * ACT 노드 output이 "사용자 대상 결과 데이터"인지 판정.
     * HTTP 호출/명령 응답(method+statusCode, action+path/status) 및 빈 객체는 제외.
     */
    private fun isCommandDataOutput(output: JsonElement): Boolean {
        // Primitive outputs such as a bare string never count as result data; an empty array still
        // passes, since only the empty object is rejected below.
        if (output !is JsonObject && output !is JsonArray) return false
        if (output is JsonObject) {
            val k = output.keys
            // This is the method/url/statusCode shape that formatActResult renders as an API line.
            if (k.contains("method") && k.contains("statusCode")) return false // HTTP 호출/명령 응답
            // These are file or message action records, shown in the action-results section
            // instead.
            if (k.contains("action") && (k.contains("path") || k.contains("status"))) return false
            // 빈 객체만 제외
            if (k.isEmpty()) return false
        }
        return true
    }

    // ═══════════════════════════════════════════════════════════
    // 실제 액션 결과 — ACT 노드 output (파일/API/메일)
    // ═══════════════════════════════════════════════════════════

    private fun buildActionResults(result: HlwExecutionResult, lang: String?): String = buildString {
        // Every successful non-login ACT record with output is a candidate, including data nodes
        // already shown above; formatActResult returns null for unrecognized shapes, so those add
        // no line.
        val actRecords = result.nodeRecords.filter {
            it.nodeType == HlwNodeType.ACT &&
            it.status == HlwStatus.SUCCESS &&
            it.output != null &&
            !isLoginNode(it.nodeId)
        }
        if (actRecords.isEmpty()) return@buildString

        val actionLines = mutableListOf<String>()
        for (record in actRecords) {
            val output = record.output ?: continue
            // The element is serialized back to text here and parsed again inside formatActResult.
            val formatted = formatActResult(record.nodeId, output.toString(), lang) ?: continue
            actionLines += formatted
        }

        // The section header is written only when at least one record produced a line.
        if (actionLines.isNotEmpty()) {
            appendLine(localize(lang, "**🎯 실행 결과:**", "**🎯 Action Results:**", "**🎯 アクション結果:**"))
            for (line in actionLines) appendLine("  $line")
        }
    }

    /**
     * ACT 노드 output JSON을 아이콘 + 의미 있는 한줄로 포맷.
     */
    private fun formatActResult(nodeId: String, output: String, lang: String?): String? {
        // Any exception yields null. jsonPrimitive throws when a field holds an object or array,
        // so for example {"action":"send","to":["a","b"]} produces no line at all, not just a
        // missing field.
        return try {
            val json = Json.parseToJsonElement(output)
            if (json !is JsonObject) return null

            val action = json["action"]?.jsonPrimitive?.contentOrNull
            val path = json["path"]?.jsonPrimitive?.contentOrNull
            // longOrNull and intOrNull give null for non-numeric text, so "size":"big" just drops
            // the size suffix.
            val size = json["size"]?.jsonPrimitive?.longOrNull
            val status = json["status"]?.jsonPrimitive?.contentOrNull
            val to = json["to"]?.jsonPrimitive?.contentOrNull
            val subject = json["subject"]?.jsonPrimitive?.contentOrNull
            val method = json["method"]?.jsonPrimitive?.contentOrNull
            val url = json["url"]?.jsonPrimitive?.contentOrNull
            val statusCode = json["statusCode"]?.jsonPrimitive?.intOrNull

            // The first matching branch wins, so a record with action "WRITE" and a path is never
            // shown as an API call, even if it also carries method, url and statusCode.
            when {
                action == "WRITE" && path != null -> {
                    // The size suffix uses formatBytes, for example 2048 → " (2.0KB)".
                    val sizeStr = size?.let { " (${formatBytes(it)})" } ?: ""
                    "📁 `$path`$sizeStr ${localize(lang, "저장 완료", "saved", "保存完了")}"
                }
                // Matches only when status is exactly "sent"; other statuses fall through to the
                // later branches.
                action == "send_message" && status == "sent" -> {
                    // 여러 채널이 send_message를 공용하므로 응답 필드로 채널 아이콘 + 이름 구분
                    val via = json["via"]?.jsonPrimitive?.contentOrNull
                    // The channel is chosen by which key is present, tested in this fixed order; a
                    // "target" key with via "graph_api" is checked before the plain "target" case.
                    val (channelIcon, channelName) = when {
                        json["channel_id"] != null -> "🎮" to "Discord"
                        json["chat_id"] != null -> "📨" to "Telegram"
                        json["conversation_id"] != null -> "💼" to "KakaoWork"
                        json["userId"] != null -> "🟢" to "LINE"
                        json["target"] != null && via == "graph_api" -> "👥" to "Teams"
                        json["target"] != null -> "📲" to "LINE WORKS"
                        json["channel"] != null -> "💬" to "Slack"
                        else -> "💬" to "Message"
                    }
                    "$channelIcon $channelName ${localize(lang, "전송 완료", "message sent", "送信完了")}"
                }
                // A send_mail record without "to" falls through the later branches and usually
                // ends as null.
                action == "send_mail" && to != null -> {
                    val subjectStr = subject?.let { " — $it" } ?: ""
                    "📨 Outlook $to$subjectStr ${localize(lang, "전송 완료", "sent", "送信完了")}"
                }
                // Needs no field other than action.
                action == "send_memo" -> {
                    "💬 KakaoTalk ${localize(lang, "메모 전송 완료", "memo sent", "メモ送信完了")}"
                }
                (action == "send" || action == "send_email") && to != null -> {
                    val subjectStr = subject?.let { " — $it" } ?: ""
                    "📧 $to$subjectStr ${localize(lang, "전송 완료", "sent", "送信完了")}"
                }
                method != null && url != null && statusCode != null -> {
                    if (isLoginNode(nodeId)) return null
                    // API 호출 기록(method/url/statusCode)
                    val shortUrl = url.substringAfter("://").let { if (it.length > 50) it.take(47) + "..." else it }
                    // "✓" is shown only for 2xx codes. The URL above loses its scheme and is cut
                    // to 47 chars plus "..." when longer than 50.
                    val statusIcon = if (statusCode in 200..299) "✓" else "✗"
                    "🌐 $method $shortUrl → $statusCode $statusIcon"
                }
                else -> null
            }
        } catch (e: Exception) { null }
    }

    // ═══════════════════════════════════════════════════════════
    // compact 노드 실행 상세
    // ═══════════════════════════════════════════════════════════

    private fun buildCompactNodeList(result: HlwExecutionResult, lang: String?): String = buildString {
        // Lists every record, including the login and token nodes hidden in the other sections,
        // inside a fenced code block.
        appendLine("---")
        appendLine(localize(
            lang,
            "**노드 실행 상세** (${result.nodeRecords.size}개):",
            "**Node Execution Detail** (${result.nodeRecords.size}):",
            "**ノード実行詳細** (${result.nodeRecords.size}件):",
        ))
        appendLine("```")

        for (record in result.nodeRecords) {
            val icon = when (record.status) {
                HlwStatus.SUCCESS -> "✓"
                HlwStatus.FAILED -> "✗"
                else -> "○"
            }
            // Zero or negative durations print no time; for example 1500 ms gives " 1.5s".
            val durStr = if (record.durationMs > 0) " %.1fs".format(record.durationMs / 1000.0) else ""
            // The node type is shown as its lowercased enum name, for example "transform".
            append("$icon ${record.nodeId} (${record.nodeType.name.lowercase()})$durStr")
            record.selectedBranch?.let { append(" → $it") }
            // Errors are cut to 60 characters to keep one line per node.
            record.error?.let { append(" ⚠ ${it.take(60)}") }
            appendLine()
        }

        appendLine("```")
    }

    // ═══════════════════════════════════════════════════════════
    // JSON → 테이블 포맷
    // ═══════════════════════════════════════════════════════════

    private fun formatJsonValue(json: JsonElement, label: String = "", lang: String? = null): String? = when (json) {
        is JsonArray -> formatArray(json, label)
        is JsonObject -> formatObject(json, label, lang)
        is JsonPrimitive -> formatPrimitive(json, label)
        is JsonNull -> null
    }

    /**
     * An empty array gives a fixed no-results sentence instead of null, so the record still shows
     * something.
     */
    private fun formatArray(array: JsonArray, label: String): String? {
        if (array.isEmpty()) return "해당 조건에 맞는 결과가 없습니다.\n"
        // Only the first element decides the layout; mixed arrays are rendered by the first
        // element's kind.
        val first = array.firstOrNull()
        // Object arrays go to the table renderer, which can return null when no column is scalar.
        if (first is JsonObject) return formatObjectArray(array, label)
        // Nested arrays list each inner array's size; other elements appear as JSON text cut to
        // 120 characters.
        if (first is JsonArray) {
            return buildString {
                if (label.isNotBlank()) { append("**$label** (${array.size}건, 묶음):"); appendLine() }
                array.forEachIndexed { i, el ->
                    if (el is JsonArray) {
                        appendLine("  ${i + 1}. ${el.size}개 항목")
                    } else {
                        appendLine("  ${i + 1}. ${el.toString().take(120)}")
                    }
                }
                appendLine()
            }
        }
        // Strings appear unquoted by content. JsonNull has no contentOrNull and prints as "null";
        // objects appear as JSON text.
        val items = array.map { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }
        return buildString {
            if (label.isNotBlank()) { append("**$label** (${items.size}):"); appendLine() }
            items.forEachIndexed { i, item -> appendLine("  ${i + 1}. $item") }
            appendLine()
        }
    }

    /**
     * Non-object elements are dropped, so totalCount counts objects only.
     */
    private fun formatObjectArray(array: JsonArray, label: String): String? {
        val objects = array.mapNotNull { it as? JsonObject }
        if (objects.isEmpty()) return null

        val allKeys = mutableSetOf<String>()
        // mutableSetOf keeps insertion order, so columns follow the order keys are first seen
        // across the objects.
        objects.forEach { allKeys.addAll(it.keys) }

        // A key becomes a column when the first object holding it has a non-object, non-array
        // value (JsonNull counts); at most 8 columns are kept.
        val importantKeys = allKeys.filter { key ->
            val sample = objects.firstOrNull { it[key] != null }?.get(key)
            sample != null && sample !is JsonObject && sample !is JsonArray
        }.take(8)

        // Arrays whose keys all hold nested values render nothing.
        if (importantKeys.isEmpty()) return null

        val totalCount = objects.size
        return buildString {
            if (label.isNotBlank()) {
                append("**$label** ($totalCount):"); appendLine()
            } else {
                append("Total $totalCount:"); appendLine()
            }
            appendLine()

            appendLine("| ${importantKeys.joinToString(" | ")} |")
            appendLine("| ${importantKeys.joinToString(" | ") { "---" }} |")

            // Up to 15 objects are all listed; above 15 only the first 10 are, so 16 objects give
            // 10 rows and "... and 6 more (16 total)".
            val displayObjects = if (totalCount <= 15) objects else objects.take(10)
            for (obj in displayObjects) {
                val row = importantKeys.map { key ->
                    formatCellValue(obj[key])
                }
                appendLine("| ${row.joinToString(" | ")} |")
            }

            if (totalCount > 15) {
                appendLine()
                appendLine("... and ${totalCount - 10} more ($totalCount total)")
            }
            appendLine()

            // 차트
            val sampleObj = objects.firstOrNull()
            // A chart is added only for 2 to 20 objects, and column kinds are judged from the
            // first object alone.
            if (sampleObj != null && totalCount in 2..20) {
                // A numeric-looking string such as "12" is both a string and a numeric column,
                // since doubleOrNull parses string content.
                val stringCols = importantKeys.filter { key ->
                    val v = sampleObj[key]; v is JsonPrimitive && v.isString
                }
                val numericCols = importantKeys.filter { key ->
                    val v = sampleObj[key]; v is JsonPrimitive && v.doubleOrNull != null
                }

                if (stringCols.isNotEmpty() && numericCols.isNotEmpty()) {
                    // The x axis is the first string column; each object adds its x text (or "")
                    // and each numeric column as a double, 0.0 when missing or non-numeric.
                    val xCol = stringCols.first()
                    val chartData = buildJsonArray {
                        for (obj in objects) {
                            addJsonObject {
                                put(xCol, (obj[xCol] as? JsonPrimitive)?.content ?: "")
                                for (col in numericCols) {
                                    put(col, (obj[col] as? JsonPrimitive)?.doubleOrNull ?: 0.0)
                                }
                            }
                        }
                    }
                    val chartSpec = buildJsonObject {
                        put("type", "bar")
                        if (label.isNotBlank()) put("title", label)
                        put("data", chartData)
                        put("x", xCol)
                        // A single numeric column is written as a plain "y" string, several as an
                        // array.
                        if (numericCols.size == 1) {
                            put("y", numericCols.first())
                        } else {
                            putJsonArray("y") { for (c in numericCols) add(JsonPrimitive(c)) }
                        }
                    }
                    // The spec goes in a fence tagged "chart", for example
                    // {"type":"bar","data":[...],"x":"name","y":"sales"}.
                    appendLine("```chart")
                    appendLine(chartSpec.toString())
                    appendLine("```")
                    appendLine()
                }
            }
        }
    }

    /**
     * An empty object renders nothing.
     */
    private fun formatObject(obj: JsonObject, label: String, lang: String?): String? {
        if (obj.isEmpty()) return null

        // Only non-empty arrays whose first element is an object are rendered. Other arrays and
        // nested objects are dropped, so {"a":1,"b":{"c":2},"tags":["x"]} shows only a.
        val arrayFields = obj.entries.filter { (_, v) -> v is JsonArray && v.isNotEmpty() && v.first() is JsonObject }
        val scalarFields = obj.entries.filter { (_, v) -> v !is JsonObject && v !is JsonArray }

        // The object becomes a key/value table when every scalar parses as a number (numeric
        // strings included) and there are no object arrays; JsonNull fails the parse.
        val allNumeric = scalarFields.isNotEmpty() && arrayFields.isEmpty() &&
            scalarFields.all { (_, v) -> (v as? JsonPrimitive)?.doubleOrNull != null }

        if (allNumeric) return formatNumericKvRich(scalarFields, label, lang)

        // 필드별 분리 렌더: 스칼라 필드 목록 + 배열 필드 각각
        return buildString {
            if (label.isNotBlank()) { appendLine("**$label:**") }
            if (scalarFields.isNotEmpty()) {
                for ((k, v) in scalarFields) {
                    appendLine("  - **$k**: ${formatCellValue(v)}")
                }
                appendLine()
            }
            for ((k, v) in arrayFields) {
                // The field name becomes the label through humanizeKey, for example "orderItems" →
                // "Order Items".
                formatArray(v as JsonArray, humanizeKey(k))?.let { append(it) }
            }
        }
    }

    /**
     * For example, {"totalCount":1234,"avg":3.5} gives the rows "Total Count | 1,234" and "Avg |
     * 3.50".
     */
    private fun formatNumericKvRich(entries: List<Map.Entry<String, JsonElement>>, label: String, lang: String?): String {
        return buildString {
            val headerKey = localize(lang, "항목", "Item", "項目")
            val headerValue = localize(lang, "값", "Value", "値")
            if (label.isNotBlank()) {
                append("**$label** (${entries.size}${localize(lang, "건", " items", "件")}):")
                appendLine()
                appendLine()
            }
            appendLine("| $headerKey | $headerValue |")
            // The value column is right-aligned.
            appendLine("| --- | ---: |")
            for ((key, value) in entries) {
                val displayKey = humanizeKey(key)
                val displayVal = formatCellValue(value as? JsonElement)
                appendLine("| $displayKey | $displayVal |")
            }
            appendLine()

            // A chart needs at least two entries; non-numeric values would plot as 0.0.
            if (entries.size >= 2) {
                val chartData = buildJsonArray {
                    for ((key, value) in entries) {
                        addJsonObject {
                            put("name", humanizeKey(key))
                            put("value", (value as? JsonPrimitive)?.doubleOrNull ?: 0.0)
                        }
                    }
                }
                val chartSpec = buildJsonObject {
                    put("type", "bar")
                    if (label.isNotBlank()) put("title", label)
                    put("data", chartData)
                    put("x", "name")
                    put("y", "value")
                }
                appendLine("```chart")
                appendLine(chartSpec.toString())
                appendLine("```")
                appendLine()
            }
        }
    }

    /**
     * Without a label the value gets a fixed prefix instead.
     */
    private fun formatPrimitive(json: JsonPrimitive, label: String): String =
        if (label.isNotBlank()) "**$label**: ${formatCellValue(json)}\n"
        else "결과: ${formatCellValue(json)}\n"

    // ═══════════════════════════════════════════════════════════
    // 유틸리티
    // ═══════════════════════════════════════════════════════════

    private fun nodeLabel(nodeId: String, workflow: HlwWorkflow): String {
        // description의 "§§" 앞부분에서 첫 문장만 라벨로 사용 (60자 초과 시 node id 기반 라벨)
        workflow.nodes.find { it.id == nodeId }?.description
            ?.takeIf { it.isNotBlank() }
            ?.let { raw ->
                val clean = raw.substringBefore("§§").trim()
                // Takes the text before "§§", splits after ".", "!", "?" or "。" followed by
                // whitespace, and trims trailing periods. For example "Fetch orders. Then filter."
                // → "Fetch orders".
                val first = clean.split(Regex("(?<=[.!?。])\\s")).first().trim().trimEnd('.','。')
                // This return leaves nodeLabel itself from inside the inline let; a first sentence
                // over 60 chars falls through to humanizeNodeId.
                if (first.length <= 60) return first
            }
        // description이 없으면 node id를 읽기 쉬운 형태로 변환
        return humanizeNodeId(nodeId)
    }

    /** node id → 자연어 라벨 ("fail-api-endpoint" → "Fail Api Endpoint"). fallback 전용. */
    private fun humanizeNodeId(nodeId: String): String {
        // A blank id gives an empty label.
        if (nodeId.isBlank()) return ""
        // For example "load_user-data" → "Load User Data"; consecutive separators leave empty
        // words and so double spaces.
        return nodeId.replace("-", " ").replace("_", " ")
            .split(" ").joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }
    }

    private fun humanizeKey(key: String): String {
        // A space is inserted only between a lowercase and an uppercase letter, for example
        // "totalCount_v2" → "Total Count v2" and "userID" → "User ID".
        val spaced = key.replace(Regex("([a-z])([A-Z])")) { "${it.groupValues[1]} ${it.groupValues[2]}" }
            .replace("_", " ")
        return spaced.replaceFirstChar { it.uppercase() }
    }

    private fun formatCellValue(value: JsonElement?): String = when {
        // Missing keys and JSON nulls both print as "-".
        value == null || value is JsonNull -> "-"
        value is JsonObject || value is JsonArray -> "(복합)"
        value is JsonPrimitive -> when {
            // Pipes become "∣" so cell text cannot add table columns.
            value.isString -> value.content.replace("|", "∣")
            // Strings were handled above, so only real JSON numbers reach here; whole numbers
            // print without decimals, with grouping from 1000 ("1234" → "1,234"), and fractions
            // use two decimals ("3.14159" → "3.14").
            value.doubleOrNull != null -> {
                val d = value.doubleOrNull!!
                if (d == d.toLong().toDouble() && d < Long.MAX_VALUE.toDouble()) {
                    val l = d.toLong()
                    // Negative whole numbers are never grouped, so -5000 prints as "-5000"; the
                    // grouping separator follows the default locale.
                    if (l >= 1000) "%,d".format(l) else l.toString()
                } else "%,.2f".format(d)
            }
            else -> value.content
        }
        else -> value.toString()
    }

    /**
     * Binary units: 512 → "512B", 1536 → "1.5KB", 5242880 → "5.0MB".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes < 1024 -> "${bytes}B"
        bytes < 1024 * 1024 -> "%.1fKB".format(bytes / 1024.0)
        else -> "%.1fMB".format(bytes / (1024.0 * 1024.0))
    }
}
