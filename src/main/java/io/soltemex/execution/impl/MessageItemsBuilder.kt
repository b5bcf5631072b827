/*
 * Turns the request's message history into JSON items, dispatching on role, with one or more items
 * per message. Tool results become function_call_output items, and assistant turns with tool uses
 * expand into several items. Every other message becomes a single role/content item.
 */
package io.soltemex.execution.impl

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject

class MessageItemsBuilder(
    private val request: LlmRequest
) {
    operator fun invoke(builder: JsonArrayBuilder) {

        // A null message list yields an empty array rather than failing.
        request.messages.orEmpty().forEach { msg ->

            when {

                // Checked first, so a tool_result message never reaches the assistant or default
                // branches.
                msg.role == "tool_result" -> {

                    builder.addJsonObject {
                        ToolResultOutputItem(msg)(this)
                    }
                }

                // Assistant turns with tool calls become an optional text message
                // followed by one function_call item per tool use.
                msg.role == "assistant"
                        && !msg.toolUseBlocks.isNullOrEmpty() -> {

                    // Null or blank assistant text is skipped, leaving only the function_call
                    // items.
                    if (!msg.content.isNullOrBlank()) {
                        builder.addJsonObject {
                            AssistantMessageItem(msg)(this)
                        }
                    }

                    msg.toolUseBlocks.forEach { tu ->
                        builder.addJsonObject {
                            FunctionCallItem(tu)(this)
                        }
                    }
                }

                else -> {

                    builder.addJsonObject {
                        // The whole request is passed so that user messages can attach the
                        // request's images.
                        UserOrTextMessageItem(msg, request)(this)
                    }
                }
            }
        }
    }
}
