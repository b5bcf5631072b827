/*
 * Turns each request message, in order, into one JSON object in the messages array, and picks one
 * of three shapes by role. A tool_result message is sent under the user role with a one-element
 * content array. An assistant message with tool-use blocks gets an array with an optional text
 * block followed by those blocks. Any other message gets plain string content, and a null message
 * list yields an empty array.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.putJsonArray

/**
 * AnthropicProvider용 messages 배열 직렬화 헬퍼.
 *
 * Anthropic API 구조화 content block 형식을 생성한다.
 * - tool_result: role="user" + content=[{type:"tool_result", tool_use_id, content, is_error?}]
 * - assistant + toolUseBlocks: content=[{type:"text"}?, {type:"tool_use", id, name, input}]
 * - regular: content=String
 */
internal class MessagesBuilder(private val request: LlmRequest) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        for (m in request.messages.orEmpty()) {
            builder.addJsonObject {
                // Anthropic은 tool_result를 user role로 전송
                put("role", JsonPrimitive(if (m.role == "tool_result") "user" else m.role))
                if (m.role == "tool_result") {
                    // 구조화된 tool_result content block
                    putJsonArray("content") {
                        addJsonObject {
                            put("type", JsonPrimitive("tool_result"))
                            // A missing id or result content becomes an empty string, so the key
                            // is always present.
                            put("tool_use_id", JsonPrimitive(m.toolResultId ?: ""))
                            put("content", JsonPrimitive(m.toolResultContent ?: ""))
                            // is_error is written only when the flag is true; a false flag leaves
                            // the key out.
                            if (m.toolResultIsError) {
                                put("is_error", JsonPrimitive(true))
                            }
                        }
                    }
                } else if (m.role == "assistant" && m.toolUseBlocks?.isNotEmpty() == true) {
                    // 이전 assistant의 tool_use 블록 재현
                    putJsonArray("content") {
                        // Content that is null or only whitespace adds no text block, so an
                        // assistant turn with only tool calls has just tool_use entries.
                        if (!m.content.isNullOrBlank()) {
                            addJsonObject {
                                put("type", JsonPrimitive("text"))
                                put("text", JsonPrimitive(m.content))
                            }
                        }
                        // The non-null assertion holds because this branch is reached only when
                        // toolUseBlocks is non-null and non-empty.
                        for (tb in m.toolUseBlocks!!) {
                            addJsonObject {
                                put("type", JsonPrimitive("tool_use"))
                                put("id", JsonPrimitive(tb.id))
                                put("name", JsonPrimitive(tb.name))
                                // input is already a JSON element, so it is embedded as structure
                                // rather than as a quoted string.
                                put("input", tb.input)
                            }
                        }
                    }
                } else {
                    // Covers user messages, assistant messages whose toolUseBlocks is null or
                    // empty, and any other role, which is passed through unchanged; null content
                    // becomes an empty string.
                    put("content", JsonPrimitive(m.content ?: ""))
                }
            }
        }
    }
}
