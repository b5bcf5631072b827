package io.soltemex.governor

import io.soltemex.execution.impl.ToolUseBlock
import io.soltemex.platform.credential.ServiceType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.content
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Turns one tool call into the text marker line for its tool; any exception becomes an OBSERVATION
 * line, and an unresolvable plugin_call yields an empty string.
 */
class ConvertToolCallsLambda(
    private val session: ChatSession?,
    private val governor: ConversationalGovernor,
) : (ToolUseBlock) -> CharSequence {
    private fun formatToolCall(block: ToolUseBlock): CharSequence {
        return try {
            when (block.name) {
                // Local tools ↔ marker prefixes
                "read_file" -> "READ: " + (block.input["path"]?.jsonPrimitive?.content ?: "")

                "write_file" -> {
                    val path = block.input["path"]?.jsonPrimitive?.content ?: ""
                    val content = block.input["content"]?.jsonPrimitive?.content ?: ""
                    "WRITE: $path\nCONTENT:\n${content}\nEND_CONTENT"
                }

                "run_shell" -> {
                    val cmd = block.input["cmd"]?.jsonPrimitive?.content ?: ""
                    // Only multi-line commands are recorded, keyed by their trimmed first line and
                    // holding the whole trimmed command; the marker still carries the untrimmed
                    // text.
                    if (cmd.trim().contains('\n')) {
                        session?.metadata?.put(
                            "__toolCallRun:" + cmd.trim().lineSequence().first().trim(),
                            cmd.trim(),
                        )
                    }
                    "RUN: $cmd"
                }

                "done" -> "DONE: " + (block.input["summary"]?.jsonPrimitive?.content ?: "")
                "fail" -> "FAIL: " + (block.input["reason"]?.jsonPrimitive?.content ?: "")

                // Plugin call: reconstruct PLUGIN marker from unified JSON input
                "plugin_call" -> {
                    // Mutable because an empty id may be replaced by an inferred one below.
                    var pluginId = (block.input["plugin_id"]?.jsonPrimitive?.content ?: "").trim()
                    val action = (block.input["action"]?.jsonPrimitive?.content ?: "").trim()
                    // `params` as a JSON object; without it, the remaining input keys
                    // are re-serialized as the params.
                    val paramsJson =
                        block.input["params"]?.toString() ?: JsonObject(
                            block.input.filterKeys { it != "plugin_id" && it != "action" },
                        ).toString()

                    // When plugin_id is empty, infer it from the action name.
                    // If it cannot be inferred either, the error feedback below still fires.
                    if (pluginId.isBlank() && action.isNotBlank()) {
                        pluginId = governor.inferPluginId(action, paramsJson, session)
                        println("[PLUGIN-TOOLCALL] plugin_id empty, inferred '$pluginId' from action='$action'")
                    }

                    // Keys of the params object.
                    val argKeys = runCatching {
                        // If params is not a JSON object (string, array, bad JSON), this is empty,
                        // so neither `command` shortcut below can fire.
                        Json.parseToJsonElement(paramsJson).jsonObject.keys
                    }.getOrDefault(emptySet())

                    // Is an SSH connection registered for this session? If a connection arg is
                    // given it must name one of them; if omitted we accept any, but only if
                    // exactly one exists.
                    val ssh = runCatching {
                        // No session or no credential repository means no SSH; any failure here
                        // also counts as false.
                        val lastAt = session?.lastMessageAt ?: return@runCatching false
                        val repo = governor.credentialRepository ?: return@runCatching false
                        val sshTypes = repo.list(lastAt, session.firstMessageAt)
                            .filter { it.serviceType == ServiceType.SSH }
                        val connArg = runCatching {
                            Json.parseToJsonElement(paramsJson).jsonObject["connection"]?.jsonPrimitive?.content
                        }.getOrNull()
                        // A named connection must match an SSH credential ignoring case; with no
                        // name, zero or several SSH credentials both give false.
                        if (connArg != null) sshTypes.any { it.serviceName.equals(connArg, ignoreCase = true) }
                        else sshTypes.size == 1
                    }.getOrDefault(false)

                    // An SSH session is "currently in use" — in which case a bare `command`
                    // means a remote exec.
                    val sshSessionActive =
                        session?.store?.extraHeaders?.get("host") != null ||
                            session?.store?.queue?.findByType("SSH-COMMAND")?.isNotEmpty() == true ||
                            (ssh && session?.metadata?.get("LLM_CLASSIFY_SSH_INTENT") != "OTHER")

                    // plugin_id empty but SSH is in use and `command` is given → treat as ssh execute
                    if (pluginId.isBlank() && "command" in argKeys && sshSessionActive &&
                        (action.isBlank() || action == "execute")
                    ) {
                        // Checked before the local RUN branch, so a bare `command` goes remote
                        // whenever SSH is in use.
                        println("[PLUGIN-TOOLCALL] plugin_id empty, command arg + open SSH session → ssh execute")
                        return "PLUGIN: ssh execute $paramsJson"
                    }

                    // plugin_id empty, `command` arg, no SSH in use → local shell RUN
                    if (pluginId.isBlank() && "command" in argKeys && (action.isBlank() || action == "execute")) {
                        // A non-string `command` throws inside runCatching and gives null, so the
                        // call falls through to the empty plugin_id error.
                        val cmd = runCatching {
                            Json.parseToJsonElement(paramsJson).jsonObject["command"]?.jsonPrimitive?.content
                        }.getOrNull()
                        if (!cmd.isNullOrBlank()) {
                            println("[PLUGIN-TOOLCALL] plugin_id empty, command arg, no SSH in use → local RUN")
                            return "RUN: $cmd"
                        }
                    }

                    // The empty return emits no marker; the hint stored in metadata carries the
                    // error feedback.
                    if (pluginId.isBlank()) {
                        // Params are cut to 200 characters in the log and 300 in the feedback
                        // text.
                        println("[PLUGIN-TOOLCALL] plugin_id empty, cannot infer (action='$action', args=${paramsJson.take(200)})")
                        session?.metadata?.put(
                            "TOOLCALL_FORMAT_ERROR",
                            "Your plugin_call had an empty plugin_id (action='$action', params=${paramsJson.take(300)}). " +
                                "Name the plugin, e.g. PLUGIN: ssh execute {\"command\": \"crontab -l\"} or PLUGIN: database query {\"connection\": \"…\", \"sql\": \"…\"}.",
                        )
                        return ""
                    }

                    "PLUGIN: $pluginId $action $paramsJson"
                }

                "web_search" -> "WEB_SEARCH: " + (block.input["query"]?.jsonPrimitive?.content ?: "")

                else -> {
                    // A registered plugin called directly as a tool with {action, params}
                    // is converted into a PLUGIN marker.
                    val pluginRegistry = governor.pluginRegistry
                    // Both conditions are required; a registered plugin without `action` is
                    // reported as an unknown tool.
                    if (pluginRegistry?.get(block.name) != null && block.input["action"] != null) {
                        val action = (block.input["action"]?.jsonPrimitive?.content ?: "").trim()
                        val paramsStr =
                            when (val p = block.input["params"]) {
                                // A string params is passed unquoted, e.g. "{\"x\":1}" becomes
                                // {"x":1}; a JSON null has no content and prints as null.
                                null -> "{}"
                                is JsonPrimitive -> p.contentOrNull ?: p.toString()
                                else -> p.toString()
                            }
                        println("[PLUGIN-TOOLCALL] tool '${block.name}' is a plugin → PLUGIN marker")
                        "PLUGIN: ${block.name} $action $paramsStr"
                    } else {
                        "OBSERVATION: unknown OpenAI tool ${block.name}: ${block.input}"
                    }
                }
            }
        } catch (e: Exception) {
            "OBSERVATION: tool_call parse error (${block.name}): ${e.message}"
        }
    }

    override fun invoke(block: ToolUseBlock): CharSequence = formatToolCall(block)

}
