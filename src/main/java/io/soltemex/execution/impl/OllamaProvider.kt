/*
 * Sends chat requests to an Ollama server's /api/chat endpoint and turns the replies into
 * LlmResponse values. The static helpers in the companion object work without an instance: they
 * probe the server, list its models and pick a main model or a light one. call builds one JSON
 * body from the system blocks, the conversation or single prompt, and the tools. It sizes num_ctx
 * through contextLength, which calls modelContextLimit. It then sends the request, maps transport
 * failures to LlmProviderException, and hands the reply to parseResponse. Both caches live in the
 * companion, so every instance shares them, keyed only by model name.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory
import java.lang.management.ManagementFactory
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * OllamaProvider — 로컬 Ollama HTTP API를 사용하는 LLM Provider
 *
 * 특징:
 * - JDK HttpClient
 * - Ollama Chat API 형식 지원 (/api/chat)
 * - API Key 불필요
 * - Cancel: no-op
 *
 * @property baseUrl Ollama 서버 주소 (기본: http://localhost:11434)
 * @property defaultModel 기본 모델명 (기본: qwen2.5:7b)
 * @property defaultMaxTokens 기본 최대 토큰 (기본: 4096)
 * @property timeoutMs 요청 타임아웃 ms (기본: 1_800_000 — 30분)
 */
class OllamaProvider(
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val defaultModel: String = DEFAULT_MODEL,
    override val defaultMaxTokens: Int = DEFAULT_MAX_TOKENS,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val httpClient: HttpClient = DEFAULT_HTTP_CLIENT,
) : LlmProvider {

    /**
     * Holds the defaults, the two process-wide caches and the discovery helpers, all usable
     * without building a provider.
     */
    companion object {
        const val DEFAULT_BASE_URL = "http://localhost:11434"
        const val DEFAULT_MODEL = "qwen2.5:7b"
        const val DEFAULT_MAX_TOKENS = 4096
        /** 기본 타임아웃 30분 */
        const val DEFAULT_TIMEOUT_MS = 1_800_000L
        /** 최소 컨텍스트 윈도우 */
        const val MIN_CONTEXT = 8192

        /** 모델별 사용한 컨텍스트 길이 (모델 상한 안에서 성장만). */
        private val usedContext = ConcurrentHashMap<String, Int>()

        /** 모델별 실제 context_length 조회 캐시 (/api/show 1회). 0=미지원(성장 상한 없음). */
        private val contextLimits = ConcurrentHashMap<String, Int>()

        /**
         * Shared by every static helper, and by each instance that is not given its own client. It
         * fixes only the 10-second connect timeout; each request sets its own overall timeout.
         */
        private val DEFAULT_HTTP_CLIENT: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build()

        /**
         * 주어진 설정(또는 기본값)으로 OllamaProvider를 생성하는 팩토리 메서드.
         */
        fun fromEnv(
            model: String = DEFAULT_MODEL,
            maxTokens: Int = DEFAULT_MAX_TOKENS,
            baseUrl: String? = null,
        ): OllamaProvider {
            // Only the URL can be overridden here; the timeout and HTTP client keep their
            // defaults.
            val url = baseUrl ?: DEFAULT_BASE_URL

            return OllamaProvider(
                baseUrl = url,
                defaultModel = model,
                defaultMaxTokens = maxTokens,
            )
        }

        /**
         * Ollama 서버가 접근 가능한지 확인
         */
        fun isAvailable(baseUrl: String = DEFAULT_BASE_URL): Boolean {
            // Only status 200 counts as available. Any exception becomes false: a malformed URI, a
            // refused connection or the 3-second timeout.
            return try {
                val request = HttpRequest.newBuilder()
                    .uri(URI.create("$baseUrl/api/tags"))
                    .timeout(Duration.ofSeconds(3))
                    .GET()
                    .build()
                // The body is read but never looked at; reaching the tags endpoint is the whole
                // test.
                val response = DEFAULT_HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString())
                response.statusCode() == 200
            } catch (_: Exception) {
                false
            }
        }

        /**
         * 사용 가능한 모델 목록 조회
         */
        fun listModels(baseUrl: String = DEFAULT_BASE_URL): List<String> {
            return try {
                val request = HttpRequest.newBuilder()
                    .uri(URI.create("$baseUrl/api/tags"))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build()
                val response = DEFAULT_HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString())
                // A non-200 status or a missing models array gives an empty list rather than an
                // error. So callers cannot tell an empty server from a failed one.
                if (response.statusCode() != 200) return emptyList()

                val json = Json.parseToJsonElement(response.body()).jsonObject
                val models = json["models"] as? JsonArray ?: return emptyList()
                // Entries without a name are skipped. An element that is not an object throws, and
                // the outer catch then turns the whole result into an empty list.
                models.mapNotNull { it.jsonObject["name"]?.jsonPrimitive?.content }
            } catch (_: Exception) {
                emptyList()
            }
        }

        /**
         * 사용 가능한 LLM 모델 자동 선택 — 주 파이프라인용
         *
         * 선정 기준:
         *   - 이름에 embed가 든 모델과 bert family 제외
         *   - 로컬 서버면 모델 파일 크기 ≤ RAM × 70%
         *   - 그 중 파일 크기가 가장 큰 모델
         *   - 조건 충족 모델 없으면 전체 최소 파일 모델
         *
         * @return 선정 모델 이름, 모델이 없거나 연결 실패 시 null
         */
        fun autoSelectPrimaryModel(baseUrl: String = DEFAULT_BASE_URL): String? {
            // Local pair of model name and file size in bytes, used only for the selection below.
            data class Entry(val name: String, val file: Long)

            val entries = try {
                val req = HttpRequest.newBuilder()
                    .uri(URI.create("$baseUrl/api/tags"))
                    .timeout(Duration.ofSeconds(5))
                    .GET()
                    .build()
                val resp = DEFAULT_HTTP_CLIENT.send(req, HttpResponse.BodyHandlers.ofString())
                /**
                 * These returns leave autoSelectPrimaryModel itself, not just the try expression,
                 * so any failure gives null.
                 */
                if (resp.statusCode() != 200) return null
                val json = Json.parseToJsonElement(resp.body()).jsonObject
                val arr = json["models"] as? JsonArray ?: return null
                arr.mapNotNull { elem ->
                    val obj = elem.jsonObject
                    // A missing family becomes an empty string, so only the name test can exclude
                    // such a model.
                    val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    val family = obj["details"]?.jsonObject?.get("family")?.jsonPrimitive?.contentOrNull ?: ""
                    // nomic-embed-text, mxbai-embed-*, bert family 제외
                    if (name.contains("embed", ignoreCase = true) || family.contains("bert", ignoreCase = true)) return@mapNotNull null
                    // A model with no size counts as 0 bytes, so it always passes the RAM filter
                    // and sorts as the smallest.
                    val file = obj["size"]?.jsonPrimitive?.longOrNull ?: 0L
                    Entry(name, file)
                }
            } catch (_: Exception) {
                return null
            }

            if (entries.isEmpty()) return null

            // Only the exact loopback host strings count as local. Any other host, including a LAN
            // address, skips the RAM check, and a URI that fails to parse counts as remote.
            val isLocalOllama = try {
                val h = URI.create(baseUrl).host ?: ""
                h == "localhost" || h == "127.0.0.1" || h == "::1" || h == "[::1]"
            } catch (_: Exception) { false }
            // Total RAM needs the com.sun.management bean. If the cast fails, the value is null
            // and no RAM filter applies.
            val totalRamBytes: Long? = if (isLocalOllama) {
                (ManagementFactory.getOperatingSystemMXBean()
                    as? com.sun.management.OperatingSystemMXBean)
                    ?.totalMemorySize
            } else {
                null
            }

            // RAM × 70% 이하 모델만 (RAM을 알 때)
            val byRam = if (totalRamBytes != null)
                // With 16 GiB of RAM the limit is about 11.2 GiB. From models of 4.7 GB and 19 GB,
                // only the 4.7 GB one stays.
                entries.filter { it.file <= totalRamBytes * 0.7 }
            else entries

            // If nothing fits in RAM, byRam is empty and its max is null, so the smallest model of
            // all the entries is chosen instead.
            return (byRam.maxByOrNull { it.file } ?: entries.minByOrNull { it.file })?.name
        }

        /**
         * 경량 태스크용 모델 자동 선택 — 우선순위 목록에서 먼저 찾고, 없으면 임베딩이 아닌 첫 모델
         */
        fun autoSelectFastModel(baseUrl: String = DEFAULT_BASE_URL): String? {
            // Any failure inside listModels also shows up here as an empty list, and so as null.
            val models = listModels(baseUrl)
            if (models.isEmpty()) return null

            // 우선순위 목록 (정확히 일치하거나 "-" 접미사 변형)
            val priority = listOf(
                "qwen2.5:7b", "qwen2.5:3b", "qwen2.5:14b",
                "llama3.2:3b", "llama3.2:1b",
                "gemma2:2b", "phi3:mini",
                "mistral:7b", "mistral:latest",
            )
            // The order of the priority list wins, not the server's order. The first preferred tag
            // that has a match ends the search.
            for (pref in priority) {
                // This returns the installed name: the exact tag if present, otherwise the installed
                // variant. For example, "qwen2.5:7b-instruct" yields "qwen2.5:7b-instruct".
                (models.firstOrNull { it == pref } ?: models.firstOrNull { it.startsWith("$pref-") })?.let { return it }
            }
            // nomic 등 임베딩 전용 모델 제외
            return models.firstOrNull { !it.contains("embed", ignoreCase = true) && !it.contains("nomic", ignoreCase = true) }
        }
    }

    // =========================================================================
    // LlmProvider 인터페이스 구현
    // =========================================================================

    override suspend fun call(
        request: LlmRequest,
    ): LlmResponse {
        // A blank model name on the request falls back to this provider's defaultModel.
        val model = request.model.ifBlank { defaultModel }
        // An explicit systemPrompt takes precedence over params["system"]. Then the cacheable and
        // dynamic parts follow, each sent as its own system message in that order, with blank ones
        // dropped.
        val systemText = request.systemPrompt ?: request.params["system"]
        val systemBlocks = listOfNotNull(systemText, request.systemPromptCacheable, request.systemPromptDynamic)
            .filter { it.isNotBlank() }
        // Tools are sent only when the list is non-empty and toolChoice is not "none". No other
        // toolChoice value is forwarded.
        val effectiveTools = request.tools?.takeIf { it.isNotEmpty() }?.takeIf { request.toolChoice != "none" }

        // 컨텍스트 길이 추산용 실제 토큰 텍스트 (시스템+대화전체+도구정의)
        val tokenText = buildString {
            // This text is used only to estimate num_ctx and is never sent. Images are not counted
            // in it.
            systemBlocks.forEach { append(it) }
            // With no message list, the single prompt is measured instead, which matches the body
            // built below.
            request.messages?.forEach { msg ->
                append(msg.content ?: "")
                append(msg.toolResultContent ?: "")
                msg.toolUseBlocks?.forEach { append(it.name); append(it.input.toString()) }
            } ?: append(request.prompt)
            effectiveTools?.forEach { t -> append(t.name); append(t.description); append(t.inputSchema.toString()) }
        }

        val body = buildJsonObject {
            put("model", JsonPrimitive(model))
            put("stream", JsonPrimitive(false))

            putJsonObject("options") {
                // A maxTokens of zero or less falls back to defaultMaxTokens, and the same value
                // also feeds the context estimate.
                val outputBudget = request.maxTokens.takeIf { it > 0 } ?: defaultMaxTokens
                put("num_predict", JsonPrimitive(outputBudget))
                // 매 호출 시 8192부터 2의 거듭제곱으로 올림, 모델별로 성장만(단조 증가).
                put("num_ctx", JsonPrimitive(contextLength(model, tokenText, outputBudget)))

                // If the key is absent, no field is sent and the server default applies. If the
                // value cannot be parsed, 0.7 is sent (top_p falls back to 0.9 the same way).
                request.params["temperature"]?.let { put("temperature", JsonPrimitive(it.toDoubleOrNull() ?: 0.7)) }
                request.params["top_p"]?.let { put("top_p", JsonPrimitive(it.toDoubleOrNull() ?: 0.9)) }
                // stop 시퀀스 (줄 단위, 최대 4개)
                request.params["stop"]?.let { v ->
                    val stops = v.split('\n').filter { it.isNotEmpty() }.take(4)
                    // The value is split on real newlines, empty lines are dropped and only the
                    // first four are kept. So "a\n\nb" yields the stops "a" and "b".
                    if (stops.isNotEmpty()) putJsonArray("stop") {
                        // A literal backslash-n inside a stop is turned into a real newline, so a
                        // stop can itself contain a line break.
                        stops.forEach { add(JsonPrimitive(it.replace("\\n", "\n"))) }
                    }
                }
            }

            // System messages always come first, followed by either the converted conversation or
            // the single prompt.
            putJsonArray("messages") {
                systemBlocks.forEach { block ->
                    addJsonObject {
                        put("role", JsonPrimitive("system"))
                        put("content", JsonPrimitive(block))
                    }
                }
                val msgs = request.messages
                if (msgs != null) {
                    // Records each tool-call id seen in earlier assistant messages, so a later
                    // tool result can name its tool. A result whose id was not seen before gets no
                    // tool_name.
                    val toolNameById = mutableMapOf<String, String>()
                    msgs.forEach { msg ->
                        when {
                            // The internal role tool_result is renamed to Ollama's role "tool",
                            // and only its result text is sent.
                            msg.role == "tool_result" -> addJsonObject {
                                put("role", JsonPrimitive("tool"))
                                put("content", JsonPrimitive(msg.toolResultContent ?: ""))
                                msg.toolResultId?.let { toolNameById[it]?.let { n -> put("tool_name", JsonPrimitive(n)) } }
                            }
                            // The tool-call ids themselves are not sent, only each call's name and
                            // arguments.
                            msg.role == "assistant" && !msg.toolUseBlocks.isNullOrEmpty() -> addJsonObject {
                                put("role", JsonPrimitive("assistant"))
                                put("content", JsonPrimitive(msg.content ?: ""))
                                putJsonArray("tool_calls") {
                                    msg.toolUseBlocks!!.forEach { tu ->
                                        toolNameById[tu.id] = tu.name
                                        addJsonObject {
                                            putJsonObject("function") {
                                                put("name", JsonPrimitive(tu.name))
                                                // Sent as a JSON object, not as an encoded string.
                                                put("arguments", tu.input) // JsonObject (문자열 X)
                                            }
                                        }
                                    }
                                }
                            }
                            else -> addJsonObject {
                                // Any other role is passed through unchanged with only its text,
                                // so tool fields on such messages are dropped.
                                put("role", JsonPrimitive(msg.role))
                                put("content", JsonPrimitive(msg.content ?: ""))
                            }
                        }
                    }
                } else {
                    // Images are attached only on this single-prompt path. When a message list is
                    // given, request.images is not sent.
                    addJsonObject {
                        put("role", JsonPrimitive("user"))
                        put("content", JsonPrimitive(request.prompt))
                        // 비전: Ollama는 user Message의 "images" 필드에 base64 문자열 배열
                        if (request.images.isNotEmpty()) {
                            putJsonArray("images") {
                                request.images.forEach { add(JsonPrimitive(Base64.getEncoder().encodeToString(it.data))) }
                            }
                        }
                    }
                }
            }

            // 도구 정의 (function 형식)
            if (effectiveTools != null) {
                // Each tool becomes a function entry whose parameters are its input schema as
                // given.
                putJsonArray("tools") {
                    effectiveTools.forEach { tool ->
                        addJsonObject {
                            put("type", JsonPrimitive("function"))
                            putJsonObject("function") {
                                put("name", JsonPrimitive(tool.name))
                                put("description", JsonPrimitive(tool.description))
                                put("parameters", tool.inputSchema)
                            }
                        }
                    }
                }
            }
        }

        // The request can lengthen the timeout but never shorten it. For example, a request of
        // 60_000 with the 1_800_000 default sends with 1_800_000.
        val timeout = maxOf(request.timeoutMs ?: 0L, timeoutMs)

        val httpRequest = HttpRequest.newBuilder()
            .uri(URI.create("$baseUrl/api/chat"))
            .header("Content-Type", "application/json")
            .timeout(Duration.ofMillis(timeout))
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()

        // The catch order matters. HttpTimeoutException is an IOException and must be caught
        // before the general case, and a connect timeout (HttpConnectTimeoutException) is reported
        // as TIMEOUT rather than OLLAMA_NOT_RUNNING.
        val httpResponse = try {
            httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString())
        } catch (e: HttpTimeoutException) {
            throw LlmProviderException(
                ErrorCategory.TIMEOUT,
                "REQUEST_TIMEOUT",
                "Ollama request timed out after ${timeout}ms (model=$model)",
            )
        } catch (e: ConnectException) {
            throw LlmProviderException(
                ErrorCategory.EXTERNAL_SERVICE_ERROR,
                "OLLAMA_NOT_RUNNING",
                "Failed to connect to Ollama at $baseUrl: ${e.message}",
            )
        } catch (e: Exception) {
            // Any other failure, such as an I/O error or an interrupted send, becomes
            // REQUEST_FAILED. A non-200 reply is not handled here but in parseResponse.
            throw LlmProviderException(
                ErrorCategory.IO_ERROR,
                "REQUEST_FAILED",
                "Ollama request failed: ${e.message}",
            )
        }

        // The model passed on is the resolved name, so logs and errors show what was actually
        // requested.
        return parseResponse(httpResponse, model, request.perfTag)
    }

    /**
     * Cancel은 no-op (항상 true).
     */
    override suspend fun cancel(executionId: String): Boolean = true

    // =========================================================================
    // Internal
    // =========================================================================

    /**
     * 동적 컨텍스트 길이: [num_predict + 추정 입력토큰 + 10% 마진]을 8192부터
     * 2의 거듭제곱으로 올림, 모델별 사용량은 단조 증가.
     * 입력토큰 추정: 비-CJK÷3.5 + CJK×1.0, 마진 1.10.
     * 모델의 실제 context_length(/api/show, 모델당 1회 캐시)를 상한으로 클램프 —
     * 필요량이 상한을 넘으면 지침이 잘린다는 경고를 남기고 모델 최대로 제한한다.
     */
    private fun contextLength(model: String, inputText: String, outputBudget: Int): Int {
        var cjk = 0
        // Each character in the listed CJK ranges counts as one token. All other characters count
        // as 1/3.5 of a token.
        for (c in inputText) if (c in '\uAC00'..'\uD7A3' || c in '\u1100'..'\u11FF' || c in '\u3130'..'\u318F' || c in '\u3040'..'\u30FF' || c in '\u4E00'..'\u9FFF') cjk++
        val inEst = cjk + (inputText.length - cjk) / 3.5
        // For example, 35,000 non-CJK characters give 10,000 tokens. Adding a 4,096 output budget
        // makes 14,096, and the 10% margin makes 15,505.
        val needed = ((inEst + outputBudget) * 1.10).toInt()
        var ctx = MIN_CONTEXT
        // Doubling from 8,192 gives the smallest power-of-two multiple of 8,192 that is at least
        // needed, so 15,505 becomes 16,384.
        while (ctx < needed) ctx *= 2
        val prev = usedContext[model] ?: 0
        // The value never shrinks for a model. After one call at 32,768, a later small call still
        // gets 32,768, which keeps num_ctx steady between calls.
        val limit = maxOf(ctx, prev)
        val cap = modelContextLimit(model)
        // The warning appears only when the estimate itself exceeds the cap. If only the
        // remembered larger size exceeds it, the value is clamped without a message.
        if (cap != null && limit > cap) {
            if (needed > cap) println("[OLLAMA] 지침이 모델 최대 길이를 넘는다 — 앞부분이 잘린다 | model=$model needed≈$needed limit=$cap")
            // Storing the cap keeps later calls for this model from asking above it.
            usedContext[model] = cap
            return cap
        }
        // Both the read of usedContext and this write use the model name alone, across every
        // instance and base URL.
        usedContext[model] = limit
        return limit
    }

    /**
     * 모델의 실제 context_length를 /api/show로 조회 (모델당 1회 캐시, 실패 시 null=상한 없음).
     * 응답의 model_info에서 "*.context_length" 키를 읽는다.
     */
    private fun modelContextLimit(model: String): Int? {
        // A cached 0 means the earlier lookup failed or found no value. It returns null without
        // asking the server again, so a failure is remembered for the life of the process.
        contextLimits[model]?.let { return it.takeIf { v -> v > 0 } }
        val queried: Int? = try {
            val body = buildJsonObject { put("model", JsonPrimitive(model)) }
            val req = HttpRequest.newBuilder()
                .uri(URI.create("$baseUrl/api/show"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build()
            // This uses the instance's client, not the shared default, with a 10-second limit of
            // its own.
            val resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString())
            if (resp.statusCode() != 200) null else {
                val json = Json.parseToJsonElement(resp.body()).jsonObject
                val modelInfo = json["model_info"] as? JsonObject
                // The first key ending in ".context_length" is used. A value that is not an
                // integer primitive gives null.
                modelInfo?.entries?.firstOrNull { it.key.endsWith(".context_length") }
                    ?.let { (it.value as? JsonPrimitive)?.intOrNull }
            }
        } catch (_: Exception) {
            null
        }
        // A failed lookup is stored as 0, so it can be told apart from a model not yet queried.
        contextLimits[model] = queried ?: 0
        return queried
    }

    /**
     * Checks the status first, then parses the body, then pulls out the text, tool calls, stop
     * reason and token counts.
     */
    private fun parseResponse(response: HttpResponse<String>, model: String, perfTag: String? = null): LlmResponse {
        val statusCode = response.statusCode()
        val body = response.body()

        // Only the first 200 characters of the error body go into the message.
        if (statusCode != 200) {
            throw LlmProviderException(
                ErrorCategory.EXTERNAL_SERVICE_ERROR,
                "OLLAMA_ERROR_$statusCode",
                "Ollama API error ($statusCode): ${body.take(200)}",
            )
        }

        // A body that is not valid JSON, or not a JSON object, becomes INVALID_RESPONSE.
        val json = try {
            Json.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            throw LlmProviderException(
                ErrorCategory.EXTERNAL_SERVICE_ERROR,
                "INVALID_RESPONSE",
                "Failed to parse Ollama response: ${e.message}",
            )
        }

        // Ollama Chat API 응답에서 content 추출
        val message = json["message"]?.jsonObject
        // A missing message or content becomes an empty string, so a reply with only tool calls
        // still has content.
        val content = message?.get("content")?.jsonPrimitive?.contentOrNull ?: ""

        // 도구 호출 추출:
        // message.tool_calls[{id?, function:{name, arguments: JsonObject 또는 JSON 문자열}}]
        val toolUseBlocks = message?.get("tool_calls")?.jsonArray?.mapIndexedNotNull { idx, el ->
            val fn = (el as? JsonObject)?.get("function") as? JsonObject ?: return@mapIndexedNotNull null
            // Elements that are not objects, or that lack a function object or a name, are
            // dropped. The remaining calls keep their original positions as idx.
            val name = fn["name"]?.jsonPrimitive?.contentOrNull ?: return@mapIndexedNotNull null
            // String arguments are parsed as JSON. A string that fails to parse, or does not hold
            // an object, becomes an empty object, as does a missing field.
            val args = when (val a = fn["arguments"]) {
                is JsonObject -> a
                is JsonPrimitive -> try { Json.parseToJsonElement(a.content).jsonObject } catch (_: Exception) { JsonObject(emptyMap()) }
                else -> JsonObject(emptyMap())
            }
            // When the server gives no id, one is built from the base-36 nanoTime plus the element
            // index, so ids differ within a single reply.
            val id = ((el as JsonObject)["id"] as? JsonPrimitive)?.contentOrNull ?: "call_${System.nanoTime().toString(36)}_$idx"
            ToolUseBlock(id, name, args)
        } ?: emptyList()

        if (toolUseBlocks.isNotEmpty()) {
            println("[OLLAMA-TOOL] ${toolUseBlocks.size} tool_calls: ${toolUseBlocks.joinToString(",") { it.name }}")
        }
        // Any tool call forces "tool_calls", whatever done_reason says. Otherwise done_reason is
        // used, or "stop" when it is absent.
        val stopReason = when {
            toolUseBlocks.isNotEmpty() -> "tool_calls"
            else -> json["done_reason"]?.jsonPrimitive?.content ?: "stop"
        }

        // Missing counts become 0, so the usage total and the log still work.
        val promptEvalCount = json["prompt_eval_count"]?.jsonPrimitive?.intOrNull ?: 0
        val evalCount = json["eval_count"]?.jsonPrimitive?.intOrNull ?: 0

        val llmResponse = LlmResponse(
            content = content,
            finishReason = stopReason,
            usage = LlmUsage.of(promptEvalCount, evalCount),
            toolUseBlocks = toolUseBlocks,
        )

        // [PERF-LLM] 모델/토큰/응답 스냅샷
        val tagSuffix = perfTag?.let { " | tag=$it" } ?: ""
        // Written to stdout after every successful parse, with the optional perf tag appended.
        println(
            "[PERF-LLM] ollama model=$model | input=$promptEvalCount output=$evalCount total=${promptEvalCount + evalCount} tokens | response=${content.length} chars$tagSuffix"
        )

        return llmResponse
    }
}
