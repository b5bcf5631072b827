package io.soltemex.hlw.parser

import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.store.ScriptPacker
import io.soltemex.hlw.validation.HlwValidator
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * HLW JSON Parser
 *
 * kotlinx.serialization 기반으로 JSON → HlwWorkflow 변환
 * 파싱 + 검증(Validator)을 통합적으로 수행
 */
object HlwParser {

    private val json: Json = Json {
        // Unknown fields are ignored instead of failing the decode; an unknown enum value (a
        // Transform hint) becomes the field's default.
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * JSON 문자열 → HlwWorkflow 변환
     *
     * @param jsonString HLW JSON 문자열
     * @return HlwWorkflow 객체
     * @throws SerializationException JSON 파싱 실패 시
     * @throws IllegalArgumentException 필드 검증 실패 시
     */
    fun parse(jsonString: String): HlwWorkflow {
        println("[HlwParser.parse] ENTER jsonString=${jsonString.length}c")

        // raw JSON 레벨에서 code → script_b64 사전 변환
        val codePreSanitized = prePackInlineCode(jsonString)

        // 템플릿 변수 뒤의 잘못된 따옴표 교정
        val templateFixed = sanitizeTemplateVars(codePreSanitized)

        // onError 객체 → String 변환
        // → parse 전에 JSON 트리에서 onError 객체를 policy 문자열로 변환
        val sanitized = sanitizeOnErrorFields(templateFixed)

        try {
            // The order matters: code packing and the template fix work on raw text, and only the
            // onError step parses the tree, after those text fixes have run.
            val wf = json.decodeFromString<HlwWorkflow>(sanitized)
            println("[HlwParser.parse] ✓ SUCCESS id='${wf.id}' name='${wf.name}' nodes=${wf.nodes.size}")
            return wf
        } catch (e: Exception) {
            println("[HlwParser.parse] ✗ FAILED ${e::class.simpleName}: ${e.message?.take(200)}")
            // The original exception is rethrown; parseOrNull and parseAndValidate are the callers
            // that turn it into a value.
            throw e
        }
    }

    /**
     * script_b64 사전 처리
     *
     * parse() 최상단에서 호출 → JSON 레벨에서 "code" 값을 먼저 script_b64로 변환
     * "code" 값을 ScriptPacker.pack()으로 처리해 script_b64 값으로 전환한다.
     *
     * - "code" 키 뒤 문자열 값 전체 추출 → \n/\t 이스케이프 처리 → pack → script_b64 교체
     * - "code"가 없는 JSON은 그대로 반환 (no-op)
     */
    private fun prePackInlineCode(jsonString: String): String {
        // Fast path: input with no "code" token is returned as the same string.
        if (!jsonString.contains("\"code\"")) return jsonString

        val sb = StringBuilder()
        var i = 0
        var packCount = 0

        while (i < jsonString.length) {
            // "code" 토큰 탐색
            val codeKeyIdx = jsonString.indexOf("\"code\"", i)
            if (codeKeyIdx < 0) {
                sb.append(jsonString.substring(i))
                break
            }

            // "code" 앞 부분 그대로 복사
            sb.append(jsonString, i, codeKeyIdx)

            // "code" 이후: 공백 → ':' → 공백 → '"' 시작 확인
            var j = codeKeyIdx + "\"code\"".length
            while (j < jsonString.length && jsonString[j].isWhitespace()) j++
            if (j >= jsonString.length || jsonString[j] != ':') {
                // A "code" token not followed by ':' (for example, when "code" is itself a value)
                // is copied through verbatim, and the search resumes after it.
                sb.append(jsonString, codeKeyIdx, j)
                i = j
                continue
            }
            j++ // skip ':'
            while (j < jsonString.length && jsonString[j].isWhitespace()) j++
            if (j >= jsonString.length || jsonString[j] != '"') {
                // A non-string value such as an object or number is left as is and is not packed.
                sb.append(jsonString, codeKeyIdx, j)
                i = j
                continue
            }
            j++ // skip opening '"'

            // JSON 문자열값 끝 찾기 (이스케이프 인식)
            val codeStart = j
            // depth counts '{' inside the code value, so an unescaped '"' between braces stays
            // part of the code rather than closing the string. A stray '}' never pushes depth
            // below zero.
            var depth = 0
            var escaped = false
            while (j < jsonString.length) {
                val c = jsonString[j]
                if (escaped) { escaped = false; j++; continue }
                if (c == '\\') { escaped = true; j++; continue }
                if (c == '"' && depth == 0) break
                if (c == '{') depth++
                if (c == '}') depth = maxOf(0, depth - 1)
                j++
            }
            // No closing quote was found, so everything from the "code" key onward is copied
            // unchanged and scanning stops.
            if (j >= jsonString.length) { sb.append(jsonString.substring(codeKeyIdx)); break }

            val rawCode = jsonString.substring(codeStart, j)
            // JSON 이스케이프 해제
            // One pass, so an escaped backslash followed by n stays a backslash and an n.
            val unescaped = Regex("""\\([nt"\\])""").replace(rawCode) { m ->
                when (val e = m.groupValues[1]) { "n" -> "\n"; "t" -> "\t"; else -> e }
            }

            val b64 = ScriptPacker.pack(unescaped)
            // The key and its value are replaced together, so the node ends up with script_b64 in
            // place of code.
            sb.append("\"script_b64\":\"$b64\"")
            packCount++

            i = j + 1  // skip closing '"'
        }

        if (packCount > 0) println("[HlwParser.prePackInlineCode] ${packCount}건 code→script_b64 사전 변환")
        return sb.toString()
    }

    /**
     * HLW JSON에서 템플릿 변수 직후에 잘못된 따옴표가 붙는 패턴을 제거.
     *
     * 예: {var_name"} → {var_name}
     *
     * 처리 대상은 {word"} 및 {word.word"} 패턴만 — JSON key/value 따옴표({"key": ...})와 구분.
     */
    private fun sanitizeTemplateVars(jsonString: String): String {
        // Pattern: {identifier"} — 닫는 중괄호 바로 앞에 오는 잘못된 따옴표
        val fixed = jsonString
            .replace(Regex("""\{(\w+)"\}"""), "{\$1}")
            .replace(Regex("""\{(\w+\.\w+)"\}"""), "{\$1}")  // {node.field"} 도 처리
        if (fixed != jsonString) {
            println("[HlwParser.sanitize] template var quote fix applied")
        }
        return fixed
    }

    /**
     * parse() 전에 raw JSON 문자열에서 onError 값을 String으로 교정.
     * 전체 JSON 트리를 순회하며 모든 노드(body 중첩 포함)의 onError를 처리.
     */
    private fun sanitizeOnErrorFields(jsonString: String): String {
        return try {
            val root = Json.parseToJsonElement(jsonString) as? JsonObject ?: return jsonString
            val nodes = root["nodes"] as? JsonArray ?: return jsonString
            var changed = false
            // The callback only sets the flag, and the same callback is shared by every nested
            // body level.
            val newNodes = sanitizeNodesOnError(nodes) { changed = true }
            // If nothing changed, the original string is returned, so the input is re-encoded only
            // when an onError was rewritten.
            if (!changed) return jsonString
            // Only "nodes" is replaced; all other top-level keys are kept.
            val newRoot = JsonObject(root + ("nodes" to newNodes))
            Json.encodeToString(JsonElement.serializer(), newRoot)
        } catch (e: Exception) {
            // 교정 실패 시 원본 그대로 전달 (파서가 처리하도록)
            println("[HlwParser.sanitize] non-fatal: ${e.message}")
            // Any failure here, including malformed JSON, hands the input unchanged to
            // decodeFromString, which then reports the error.
            jsonString
        }
    }

    private fun sanitizeNodesOnError(nodes: JsonArray, onChange: () -> Unit): JsonArray {
        return JsonArray(nodes.map { nodeEl ->
            if (nodeEl !is JsonObject) return@map nodeEl
            var node = nodeEl

            val onErrorEl = node["onError"]
            if (onErrorEl is JsonObject) {
                val policy = onErrorObjectToString(onErrorEl)
                if (policy != null) {
                    onChange()
                    val nodeId = node["id"]?.jsonPrimitive?.contentOrNull
                    println("[HlwParser.sanitize] node[$nodeId].onError object → '$policy'")
                    node = JsonObject(node + ("onError" to JsonPrimitive(policy)))
                }
            } else if (onErrorEl is JsonPrimitive && onErrorEl.isString) {
                // 비표준 형식의 onError 문자열 교정
                val raw = onErrorEl.content
                val normalized = normalizeOnErrorString(raw)
                if (normalized != raw) {
                    onChange()
                    val nodeId = node["id"]?.jsonPrimitive?.contentOrNull
                    println("[HlwParser.sanitize] node[$nodeId].onError '$raw' → '$normalized'")
                    node = JsonObject(node + ("onError" to JsonPrimitive(normalized)))
                }
            }

            // body 배열 재귀 처리
            val body = node["body"]?.let { if (it is JsonArray) it else null }
            if (body != null) {
                val newBody = sanitizeNodesOnError(body, onChange)
                node = JsonObject(node + ("body" to newBody))
            }

            node
        })
    }

    /**
     * 비표준 onError 문자열을 HLW v1 형식으로 교정.
     *
     * 교정 대상 패턴:
     *   - "retry: 1 then skip"   → "retry:1 then skip"
     *   - "retry:2"              → "retry:2" (이미 올바름)
     *   - "retry:2 then abort"   → "retry:2 then abort" (이미 올바름)
     *   - "skip", "abort", "decide", "fallback_cache" → 소문자로 그대로
     *
     * 위 패턴에 해당하면 교정된 값을 반환, 아니면 공백을 제거한 원본 반환.
     */
    private fun normalizeOnErrorString(raw: String): String {
        val trimmed = raw.trim().lowercase()
        // 이미 올바른 단순 형식
        if (trimmed in listOf("abort", "skip", "decide", "fallback_cache")) return trimmed

        // "retry:N then X" (콜론 뒤 공백 허용)
        val retryThenPattern = Regex("""retry:\s*(\d+)\s+then\s+(skip|decide|abort)""")
        // A then-target outside skip/decide/abort fails the first pattern, so "retry:2 then
        // fallback_cache" comes out as "retry:2".
        val retryOnlyPattern = Regex("""retry:\s*(\d+)""")

        val retryThenMatch = retryThenPattern.find(trimmed)
        if (retryThenMatch != null) {
            val n = retryThenMatch.groupValues[1]
            val then = retryThenMatch.groupValues[2]
            return "retry:$n then $then"
        }

        val retryOnlyMatch = retryOnlyPattern.find(trimmed)
        if (retryOnlyMatch != null) {
            val n = retryOnlyMatch.groupValues[1]
            return "retry:$n"
        }

        // A string that matches nothing is returned trimmed but keeps its original case.
        return raw.trim()
    }

    /**
     * onError 객체 → HLW v1 문자열 변환 (parse 전 raw JSON 레벨에서 사용)
     * 예: {"policy":"skip","maxRetries":2,"then":"skip"} → "skip"
     *     {"policy":"retry","maxRetries":3,"then":"abort"} → "retry:3 then abort"
     */
    private fun onErrorObjectToString(obj: JsonObject): String? {
        // Keys are tried in the order policy, strategy, type. If none is present, the retry-count
        // and boolean-flag forms are tried instead.
        val policy = (obj["policy"] ?: obj["strategy"] ?: obj["type"])
            ?.jsonPrimitive?.contentOrNull?.lowercase()?.trim()
            ?: run {
                // {"retry": N} 형태
                val n = obj["retry"]?.jsonPrimitive?.intOrNull
                if (n != null) {
                    val then = (obj["then"] ?: obj["fallback"])?.jsonPrimitive?.contentOrNull?.lowercase()?.trim()
                    // This return leaves the whole function, not just run.
                    // {"retry":1,"fallback":"skip"} gives "retry:1 then skip".
                    return if (then != null) "retry:$n then $then" else "retry:$n"
                }
                // Try flat boolean known keys: {"skip": true} → "skip"
                for (key in listOf("skip", "abort", "decide")) {
                    val field = obj[key]
                    // Both {"skip":true} and {"abort":"abort"} are accepted. The first key in the
                    // order skip, abort, decide wins.
                    if (field?.jsonPrimitive?.booleanOrNull == true || field?.jsonPrimitive?.contentOrNull == key) return key
                }
                return null
            }
        val maxRetries = (obj["maxRetries"] ?: obj["max_retries"] ?: obj["retries"])?.jsonPrimitive?.intOrNull
        val then = (obj["then"] ?: obj["fallback"])?.jsonPrimitive?.contentOrNull?.lowercase()?.trim()
        return when (policy) {
            "skip"  -> "skip"
            "abort" -> "abort"
            "decide"-> "decide"
            "retry" -> {
                // A retry policy without a count defaults to 2: {"policy":"retry"} becomes
                // "retry:2".
                val n = maxRetries ?: 2
                if (then != null) "retry:$n then $then" else "retry:$n"
            }
            else -> null
        }
    }

    /**
     * JSON 문자열 → HlwWorkflow 변환 (Null-safe)
     *
     * @param jsonString HLW JSON 문자열
     * @return HlwWorkflow 객체 또는 null (파싱 실패 시)
     */
    fun parseOrNull(jsonString: String): HlwWorkflow? {
        return try {
            parse(jsonString)
        } catch (e: Exception) {
            // Any exception from parse becomes null, and no validation is run.
            null
        }
    }

    /**
     * JSON 문자열 → HlwParseResult (파싱 + 검증 통합)
     *
     * 파싱 후 즉시 검증 수행
     *
     * @param jsonString HLW JSON 문자열
     * @return 성공(검증 통과) 또는 실패(파싱/검증 에러) 결과
     */
    fun parseAndValidate(jsonString: String): HlwParseResult {
        println("[HlwParser.parseAndValidate] ENTER")
        // 1. 파싱
        val workflow = try {
            parse(jsonString)
        } catch (e: Exception) {
            println("[HlwParser.parseAndValidate] ✗ ParseError")
            return HlwParseResult.ParseError(
                message = e.message ?: "Unknown parse error",
                cause = e
            )
        }

        // 2. 검증
        val errors = HlwValidator.validate(workflow)
        if (errors.isEmpty()) {
            println("[HlwParser.parseAndValidate] ✓ Success — validation passed")
            return HlwParseResult.Success(workflow)
        }

        println("[HlwParser.parseAndValidate] ✗ ValidationError — ${errors.size} errors")
        errors.forEach { println("  - ${it.path}: ${it.message}") }
        return HlwParseResult.ValidationError(errors)
    }

    /**
     * 노드 하나의 JSON → HlwNode ("type"으로 종류 결정)
     */
    fun parseNode(node: kotlinx.serialization.json.JsonObject): io.soltemex.hlw.model.HlwNode =
        json.decodeFromJsonElement(io.soltemex.hlw.model.HlwNode.serializer(), node)

    /**
     * HlwWorkflow를 JSON 문자열로 직렬화
     *
     * @param workflow HlwWorkflow 객체
     * @return JSON 문자열
     */
    fun toJson(workflow: HlwWorkflow): String {
        return json.encodeToString(workflow)
    }
}

/** The v2 name of [HlwParser]. */
typealias HlwParser2 = HlwParser
