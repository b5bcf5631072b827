/*
 * Fills a JSON messages array from an LlmRequest: system messages come first (static prompt, then
 * the cacheable prompt, then the dynamic prompt), followed by exactly one of three body shapes. A
 * non-null request.messages list takes priority. Next come the provider's segment messages, used
 * only when explicit caching applies. Otherwise a single user message is built from
 * request.prompt. The provider's usesExplicitCache result controls both whether the cacheable
 * prompt is split and whether segments are used, and segmentMessages is called twice, so it must
 * return the same list for the same request.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * messages 배열 블록 — system prompt, cacheable(stable 분리 포함), dynamic 순서로 system 메시지를 두고,
 * 이어서 대화 메시지 / segments 분할 메시지 / 단일 user prompt 중 하나를 추가한다.
 */
internal class OpenAIMessagesBlock(
    private val request: LlmRequest,
    private val provider: OpenAIProvider,
    private val model: String,
) : (kotlinx.serialization.json.JsonArrayBuilder) -> Unit {
    override fun invoke(builder: kotlinx.serialization.json.JsonArrayBuilder) {

            if (!request.systemPrompt.isNullOrBlank()) {
                builder.addJsonObject(buildStaticSystemMessage(request))
            }
            // Computed once and reused both for splitting the cacheable prompt and for picking the
            // segment body below.
            val explicitCache = provider.usesExplicitCache(request, model)
            if (!request.systemPromptCacheable.isNullOrBlank()) {
                // explicitCache 대상일 때만 cacheable 에서 stable 부분을 분리한다.
                val cacheableStable =
                    if (explicitCache) PromptSegments.cacheableStable(request.systemPromptCacheable) else null

                // A stable part yields an extra system message placed before the main cacheable
                // one; without explicit caching cacheableStable stays null and no extra message is
                // added.
                if (cacheableStable != null) {

                        builder.addJsonObject(buildCacheableSystemMessage(request, cacheableStable))
                }

                    // Added whenever the cacheable prompt is non-blank, whether or not a stable
                    // part was split off; buildSystemMessage receives null in the unsplit case.
                    builder.addJsonObject(buildSystemMessage(cacheableStable, request, explicitCache))
                }
            if (!request.systemPromptDynamic.isNullOrBlank()) {

                    builder.addJsonObject(buildDynamicSystemMessage(request))
            }
            val requestMessages = request.messages
            if (requestMessages != null) {

                    for (m in requestMessages) {
                        // The tool_result role and assistant messages with at least one tool-use
                        // block get dedicated builders; an assistant with null or empty
                        // toolUseBlocks falls through to the plain builder.
                        if (m.role == "tool_result") {
                            builder.addJsonObject(buildToolResultMessage(m))
                        } else if (m.role == "assistant" && m.toolUseBlocks?.isNotEmpty() == true) {
                            builder.addJsonObject(buildAssistantMessage(m))
                        } else {
                            builder.addJsonObject(buildPlainMessage(m))
                        }
                    }

            } else if (explicitCache && provider.segmentMessages(request) != null) {
                // segments 메시지를 하나씩 전송한다. tail 이 아니고 비어있지 않은 메시지 중 마지막 두 개와
                // 이미지가 붙는 마지막 메시지는 content 를 배열로, 나머지는 단일 문자열로 둔다.
                val rawMsgs = provider.segmentMessages(request)!!
                // Example: with five segments where index 4 is tail and index 2 is blank,
                // cacheEligible is [0, 1, 3], so stableIndices becomes {1, 3}.
                val cacheEligible = ArrayList<Int>()
                rawMsgs.indices.forEach { i ->
                    val msg = rawMsgs[i]
                    if (!msg.tail && !msg.text.isBlank()) cacheEligible.add(i)
                }
                val stableIndices = cacheEligible.takeLast(2).toSet()
                rawMsgs.forEachIndexed { idx, rawMsg ->
                    val rawRole: String = rawMsg.role
                    // The same for every segment; it only matters for the last one.
                    val hasImages = request.images.isNotEmpty()
                    val isLastMsg = idx == rawMsgs.lastIndex
                    builder.addJsonObject {
                        put("role", kotlinx.serialization.json.JsonPrimitive(rawRole))
                        if (rawMsg.callId != null) put("tool_call_id", kotlinx.serialization.json.JsonPrimitive(rawMsg.callId))
                        // Example: three segments, stableIndices {0, 1} and images present gives
                        // array content for all three; without images, index 2 gets a plain
                        // string.
                        if (idx !in stableIndices && (!isLastMsg || !hasImages)) {
                            put("content", kotlinx.serialization.json.JsonPrimitive(rawMsg.text))
                        } else {
                            val capturedStable = stableIndices
                            val capturedRaw = rawMsg
                            val capturedIdx = idx
                            val capturedMsgs = rawMsgs
                            val capturedReq = request
                            putJsonArray("content", buildMessageContentBlock(capturedRaw, capturedStable, capturedIdx, capturedMsgs, capturedReq))
                        }
                        // 호출 목록이 있으면 tool_calls 블록을 추가한다.
                        if (rawMsg.calls.isNotEmpty()) {
                            // Each call is a triple of id, function name and input; the input is
                            // sent as its toString text in the arguments field.
                            val calls = rawMsg.calls

                                putJsonArray("tool_calls") {
                                    for (tc in calls) {
                                        val callId = tc.first
                                        val callName = tc.second
                                        val callInput = tc.third
                                        addJsonObject {
                                            put("id", kotlinx.serialization.json.JsonPrimitive(callId))
                                            put("type", kotlinx.serialization.json.JsonPrimitive("function"))
                                            putJsonObject("function") {
                                                put("name", kotlinx.serialization.json.JsonPrimitive(callName))
                                                put("arguments", kotlinx.serialization.json.JsonPrimitive(callInput.toString()))
                                            }
                                        }
                                    }
                                }
                        }
                    }
                }
            } else {
                // Fallback when there are no conversation messages and no segment path applies.
                builder.addJsonObject {
                    put("role", kotlinx.serialization.json.JsonPrimitive("user"))
                    if (request.images.isEmpty()) {
                        put("content", kotlinx.serialization.json.JsonPrimitive(request.prompt))
                    } else {
                        // The text part always comes first, followed by one image_url part per
                        // image in request order.
                        putJsonArray("content") {
                            addJsonObject {
                                put("type", kotlinx.serialization.json.JsonPrimitive("text"))
                                put("text", kotlinx.serialization.json.JsonPrimitive(request.prompt))
                            }
                            for (img in request.images) {
                                addJsonObject {
                                    put("type", kotlinx.serialization.json.JsonPrimitive("image_url"))
                                    putJsonObject("image_url") {
                                        // The standard Base64 encoder is used, wrapped as a data
                                        // URL with the image's mimeType.
                                        val b64 = java.util.Base64.getEncoder().encodeToString(img.data)
                                        put("url", kotlinx.serialization.json.JsonPrimitive("data:${img.mimeType};base64,$b64"))
                                    }
                                }
                            }
                        }
                    }
                }
            }

    }
}
