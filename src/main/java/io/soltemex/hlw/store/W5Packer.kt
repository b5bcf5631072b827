package io.soltemex.hlw.store

import io.soltemex.governor.GovernorPrompt
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * W5 Packer — Work Order의 코드블록을 Base64로 패킹 + 캐시
 *
 * - pack: Work Order의 코드블록을 Base64로 패킹 + 캐시 저장 + LLM용 마커 치환
 * - finalize: LLM이 생성한 HLW JSON의 COMMAND 노드에 Base64 주입
 */
object W5Packer {

    /**
     * One packed code block; scriptId is the key that markers in the LLM output refer back to.
     */
    data class W5PackData(
        val scriptId: String,
        val lang: String,
        val base64: String,
        val originalChars: Int,
        val originalLines: Int
    )

    data class PackResult(
        /** 사용자 표시용 원본 Work Order (코드 블록 보존) */
        val workOrderForUser: String,
        /** LLM 전달용 (코드블록 → 마커로 치환) */
        val workOrderForLlm: String,
        /** W5 Cache entries for this request */
        val cache: List<W5PackData>
    )

    // 코드블록 매칭 정규식
    private val codeBlockRegex = Regex("```(\\w+)\\s*\\n([\\s\\S]*?)\\n```")

    // W5 적용 대상 lang (sh 포함 — bash 매핑)
    private val codeLangs = setOf(
        "python", "python3", "py", "bash", "sh", "shell", "zsh",
        "node", "javascript", "js", "ruby", "rb", "kotlin", "kt", "kts",
        "java", "go"
    )

    // 마커 정규식 — LLM이 받은 HLW에서 마커를 식별
    // 지원 포맷:
    //   - "PLACEHOLDER_<id>"
    //   - "server-packed:<id>"
    // 양쪽 모두 동일한 cache lookup 경로로 처리됨.
    private val placeholderRegex = Regex("(?:PLACEHOLDER_|server-packed:)(W5_[\\w-]+)")

    /**
     * Work Order의 코드블록을 Base64로 변환하고 캐시에 저장
     *
     * - 코드를 Base64로 인코딩
     * - 캐시에 Base64와 원본 길이/줄 수 저장
     * - LLM용 마커 치환본 생성
     */
    fun packWorkOrder(workOrder: String, sessionId: String): PackResult {
        val sidShortIn = sessionId.take(8)
        println("[W5Packer.packWorkOrder] ENTER sid=$sidShortIn workOrder=${workOrder.length}c")
        val allMatches = codeBlockRegex.findAll(workOrder).toList()
        /**
         * The language check ignores case, but the tag is stored as written; interpreterFor
         * lowercases it again. Blocks with other tags are not matched and stay verbatim in both
         * outputs.
         */
        val matches = allMatches.filter { it.groupValues[1].lowercase() in codeLangs }
        println("[W5Packer.packWorkOrder] regex matches=${allMatches.size} (code-lang filtered=${matches.size}, langs=${allMatches.map { it.groupValues[1] }})")

        if (matches.isEmpty()) {
            println("[W5Packer.packWorkOrder] EXIT no-match — workOrder unchanged")
            // No stored cache is written or removed here, so a cache from an earlier call for this
            // session is left in place.
            return PackResult(workOrder, workOrder, emptyList())
        }

        var packedWorkOrder = workOrder
        val sidShort = sessionId.take(8)
        val cache = mutableListOf<W5PackData>()

        matches.forEachIndexed { index, match ->
            val lang = match.groupValues[1].ifBlank { "unknown" }
            val code = match.groupValues[2]
            val base64 = ScriptPacker.pack(code)

            // Ids are 1-based and zero-padded to three digits, e.g. session "abcdef123456" with
            // index 0 gives "W5_abcdef12_001". A 1000th block gives "W5_abcdef12_1000". Sessions
            // sharing the first 8 characters produce identical ids, but the cache itself is keyed
            // by the full sessionId.
            val scriptId = "W5_${sidShort}_${(index + 1).toString().padStart(3, '0')}"
            cache += W5PackData(
                scriptId = scriptId,
                lang = lang,
                base64 = base64,
                originalChars = code.length,
                originalLines = code.count { it == '\n' } + 1
            )
        }

        // LLM-facing 마커 텍스트 (W5_STEP_GUIDE 섹션 로드, %VAR% 일괄치환)
        val placeholderByIdx = cache.map { data ->
            GovernorPrompt.loadSection("hlw-prompt-sections", "W5_STEP_GUIDE")
                .replace("%SCRIPT_ID%", data.scriptId)
                .replace("%MARKER_TOKEN%", "PLACEHOLDER_${data.scriptId}")
                .replace("%INTERPRETER%", interpreterFor(data.lang))
                .replace("%LANG%", data.lang)
                .replace("%LINES%", data.originalLines.toString())
                .replace("%CHARS%", data.originalChars.toString())
        }

        // packedWorkOrder 인덱스 보존을 위해 역순으로 치환
        matches.reversedForEach { index, match ->
            packedWorkOrder = packedWorkOrder.substring(0, match.range.first) +
                placeholderByIdx[index] +
                packedWorkOrder.substring(match.range.last + 1)
        }

        val finalCache = cache.toList()
        if (finalCache.isNotEmpty()) {
            // Each successful pack replaces the session's whole list rather than appending to it.
            sessionCache[sessionId] = finalCache
            println("[W5Packer.packWorkOrder] sessionCache[$sidShortIn] saved cache=${finalCache.size}")
        }
        println("[W5Packer.packWorkOrder] EXIT cache=${finalCache.size} packedWorkOrder=${packedWorkOrder.length}c (raw=${workOrder.length}c)")

        return PackResult(
            workOrderForUser = workOrder,        // 사용자에게는 원본
            workOrderForLlm = packedWorkOrder,   // LLM에게는 마커 치환본
            cache = finalCache
        )
    }

    // 역순 인덱스 iteration helper (packWorkOrder 가독성용)
    private inline fun <T> List<T>.reversedForEach(action: (Int, T) -> Unit) {
        // Replacement runs from the last match to the first. Each marker section differs in length
        // from the block it replaces, so working backwards keeps every earlier match's range valid
        // in the partly rewritten string.
        for (i in indices.reversed()) {
            action(i, this[i])
        }
    }

    // 세션별 캐시
    private val sessionCache = ConcurrentHashMap<String, List<W5PackData>>()

    fun getCache(sessionId: String): List<W5PackData> {
        // An unknown session yields an empty list, which finalizeHlwJson treats as "return input
        // unchanged".
        val cache = sessionCache[sessionId] ?: emptyList()
        println("[W5Packer.getCache] sid=${sessionId.take(8)} → ${cache.size} entries")
        return cache
    }

    fun clearCache(sessionId: String) {
        sessionCache.remove(sessionId)
    }

    private val langToInterpreter = mapOf(
        "python" to "python3", "python3" to "python3", "py" to "python3",
        "bash" to "bash", "sh" to "bash", "shell" to "bash", "zsh" to "bash",
        "node" to "node", "javascript" to "node", "js" to "node",
        "ruby" to "ruby", "rb" to "ruby",
        "kotlin" to "kotlin", "kt" to "kotlin", "kts" to "kotlin",
        "java" to "java", "go" to "go"
    )

    /** 언어 → 인터프리터. 매핑에 없으면 lang 그대로 반환. */
    private fun interpreterFor(lang: String): String = langToInterpreter[lang.lowercase()] ?: lang

    // ================================================================
    //  W5 Finalize — LLM이 생성한 HLW JSON의 COMMAND 노드에 Base64 주입
    // ================================================================

    /**
     * W5 Finalize: 3패스 전략으로 script_b64 주입.
     *
     * Priority 1: LLM이 script_b64 안에 심은 PLACEHOLDER_<scriptId> 마커를 인식 → cache에서 매칭
     * Priority 2: 1:1 매핑 (cache[i] → COMMAND 노드[i]번째)
     * Priority 3: skip (non-COMMAND, 이미 유효한 script_b64 있음, 매칭 실패)
     *
     * 모든 단계는 로그로 기록되며 실패 시 원본 JSON을 그대로 반환.
     */
    fun finalizeHlwJson(hlwJson: String, cache: List<W5PackData>): String {
        println("[W5Packer.finalizeHlwJson] ENTER cache=${cache.size} hlwJson=${hlwJson.length}c")
        if (cache.isEmpty()) {
            println("[W5Packer.finalizeHlwJson] EXIT no-cache — hlwJson unchanged")
            return hlwJson
        }
        try {
            val rootElement = Json.parseToJsonElement(hlwJson) as? JsonObject
                ?: run {
                    println("[W5Packer.finalizeHlwJson] EXIT root not JsonObject — hlwJson unchanged")
                    return hlwJson
                }
            val nodes = rootElement["nodes"] as? JsonArray
                ?: run {
                    println("[W5Packer.finalizeHlwJson] EXIT nodes not JsonArray — hlwJson unchanged")
                    return hlwJson
                }
            println("[W5Packer.finalizeHlwJson] nodes=${nodes.size}, will iterate to bind ${cache.size} cache entries")

            // 1:1 매핑용 COMMAND 노드 카운터
            var cacheIdx = 0
            var modified = 0
            val claimedIds = mutableSetOf<String>()

            val newNodes = JsonArray(nodes.mapIndexed { nIdx, nodeElement ->
                if (nodeElement !is JsonObject) {
                    println("[W5-FINALIZE] node[$nIdx] skip — not JsonObject")
                    return@mapIndexed nodeElement
                }
                // A non-primitive "id" or "type" makes jsonPrimitive throw; the catch below then
                // returns the whole document unchanged.
                val nodeId = nodeElement["id"]?.jsonPrimitive?.contentOrNull ?: "?"
                val type = nodeElement["type"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: ""
                // Node type matching ignores case ("ACT" also passes), as does the COMMAND check
                // on the step type.
                if (type != "act") {
                    println("[W5-FINALIZE] node[$nIdx] '$nodeId' skip — type='$type' (not act)")
                    return@mapIndexed nodeElement
                }
                val step = nodeElement["step"] as? JsonObject
                if (step == null) {
                    println("[W5-FINALIZE] node[$nIdx] '$nodeId' skip — no step object")
                    return@mapIndexed nodeElement
                }
                val stepType = step["type"]?.jsonPrimitive?.contentOrNull?.uppercase()
                if (stepType != "COMMAND") {
                    println("[W5-FINALIZE] node[$nIdx] '$nodeId' skip — stepType='$stepType' (not COMMAND)")
                    return@mapIndexed nodeElement
                }
                val params = step["params"] as? JsonObject
                if (params == null) {
                    println("[W5-FINALIZE] node[$nIdx] '$nodeId' skip — params not JsonObject")
                    return@mapIndexed nodeElement
                }

                // params 에 script_b64 + interpreter 두 키를 동시 주입/치환하는 공용 helper.
                // 인라인 "code"/"script" 키는 제거됨.
                fun stepWith(data: W5PackData, interp: String): JsonObject {
                    // Other params are kept; on the right side of the plus, script_b64 and
                    // interpreter override any existing values.
                    val newParams = JsonObject(
                        params.filterKeys { it != "code" && it != "script" } + mapOf(
                            "script_b64" to JsonPrimitive(data.base64),
                            "interpreter" to JsonPrimitive(interp)
                        )
                    )
                    return JsonObject(step + ("params" to newParams))
                }

                // Path 1: script_b64 안에 PLACEHOLDER_<scriptId> 마커 인식
                val prevB64 = (params["script_b64"] as? JsonPrimitive)?.contentOrNull
                if (prevB64 != null) {
                    val markerMatch = placeholderRegex.find(prevB64)
                    if (markerMatch != null) {
                        val markerId = markerMatch.groupValues[1]
                        // Marker binding records the claimed entry, so the 1:1 fallback passes
                        // over entries that markers already took. A marker
                        // with no cache entry leaves the node untouched and consumes no slot.
                        val matchedData = cache.firstOrNull { it.scriptId == markerId }
                        if (matchedData != null) {
                            // An interpreter already present in params wins over the mapping from
                            // the cached lang.
                            val interp = params["interpreter"]?.jsonPrimitive?.contentOrNull
                                ?: interpreterFor(matchedData.lang)
                            val newStep = stepWith(matchedData, interp)
                            claimedIds += matchedData.scriptId
                            modified++
                            println("[W5-FINALIZE] node[$nIdx] '$nodeId' MARKER substitute — '$prevB64' → cache[${matchedData.scriptId}] (lang=${matchedData.lang}, ${matchedData.originalChars}c)")
                            return@mapIndexed JsonObject(nodeElement + ("step" to newStep))
                        } else {
                            // 마커 형식이지만 cache 미스 → skip
                            println("[W5-FINALIZE] node[$nIdx] '$nodeId' marker '$markerId' — cache miss, skip")
                            return@mapIndexed nodeElement
                        }
                    }
                    // 마커가 없지만 script_b64가 이미 채워져 있음.
                    // 길이 가드 + ScriptPacker 검증을 통과하면 보존. 그 외는 아래 1:1 폴백으로.
                    if (prevB64.length >= 50 && ScriptPacker.isValidPacked(prevB64)) {
                        println("[W5-FINALIZE] node[$nIdx] '$nodeId' skip — script_b64 already valid (${prevB64.length}c, preserving Z/P2 result)")
                        return@mapIndexed nodeElement
                    }
                    println("[W5-FINALIZE] node[$nIdx] '$nodeId' script_b64 invalid (${prevB64.length}c) — falling through to 1:1 mapping")
                }

                // Path 2: 1:1 매핑 폴백
                while (cacheIdx < cache.size && cache[cacheIdx].scriptId in claimedIds) cacheIdx++
                if (cacheIdx >= cache.size) {
                    println("[W5-FINALIZE] node[$nIdx] '$nodeId' skip — cache exhausted")
                    return@mapIndexed nodeElement
                }
                println("[W5-FINALIZE] node[$nIdx] '$nodeId' MATCH COMMAND, binding cache[$cacheIdx] (1:1 fallback)")
                val data = cache[cacheIdx]
                // Only this path advances the counter, so nodes skipped above never shift which
                // cache entry the next COMMAND node gets.
                cacheIdx++
                val interpreter = params["interpreter"]?.jsonPrimitive?.contentOrNull
                    ?: interpreterFor(data.lang)
                val newStep = stepWith(data, interpreter)
                modified++
                println("[W5-FINALIZE] Bound cache[${data.scriptId}] → COMMAND node (lang=${data.lang}, $interpreter, ${data.originalChars} chars)")
                JsonObject(nodeElement + ("step" to newStep))
            })

            // Only entries passed over by the 1:1 index are reported; entries bound through
            // markers are not counted.
            if (cacheIdx < cache.size) {
                val remaining = cache.drop(cacheIdx).map { it.scriptId }
                println("[W5-FINALIZE] ⚠ cache ${cache.size}개 / COMMAND 노드 부족 — 남는 cache: $remaining")
            }

            // With no changes the original text is returned as-is rather than re-serialized.
            // Otherwise all other root keys are kept, and "nodes" is re-added, so it ends up as
            // the last key.
            return if (modified > 0) {
                println("[W5-FINALIZE] $modified COMMAND 노드에 script_b64 포함 (cache 1:1 매핑)")
                val newRoot = JsonObject(rootElement.filterKeys { it != "nodes" } + ("nodes" to newNodes))
                Json.encodeToString(JsonObject.serializer(), newRoot)
            } else {
                hlwJson
            }
        } catch (e: Exception) {
            println("[W5-FINALIZE] non-fatal failure: ${e.message}")
            return hlwJson
        }
    }
}
