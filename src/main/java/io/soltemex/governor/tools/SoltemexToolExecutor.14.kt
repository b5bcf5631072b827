package io.soltemex.governor.tools

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.plugin.PluginRegistry
import java.io.File
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

class SoltemexToolExecutor(
    private val swissKnifeContext: SwissKnifeContext? = null,
    private val pluginRegistry: PluginRegistry? = null
) {

    private fun executeGitCommand(input: JsonObject): ToolResult {
        val subcommand = input["subcommand"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'subcommand' parameter required", isError = true)
        val workDir = input["working_dir"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString() ?: "."

        // Block destructive git operations
        val subLower = subcommand.lowercase()
        val dangerousGit = listOf("push --force", "push -f", "reset --hard", "clean -f")
        if (dangerousGit.any { subLower.contains(it) }) {
            return ToolResult("BLOCKED: Dangerous git operation '$subcommand'. Requires explicit user confirmation.", isError = true)
        }

        val gitArgs = subcommand.split(" ")
        if (hasCommandExecutingGitOption(gitArgs)) {
            return ToolResult("BLOCKED: Git options that run external commands are not allowed in '$subcommand'.", isError = true)
        }

        val process = ProcessBuilder("git", *gitArgs.toTypedArray())
            .directory(File(resolvePath(workDir)))
            .redirectErrorStream(true)
            .start()

        val completed = process.waitFor(30, TimeUnit.SECONDS)
        if (!completed) { process.destroyForcibly(); return ToolResult("Git command timed out", isError = true) }

        val output = process.inputStream.bufferedReader().readText().take(60000)
        val exitCode = process.exitValue()
        return ToolResult("exit_code=$exitCode\n$output", isError = exitCode != 0)
    }

    private fun hasCommandExecutingGitOption(args: List<String>): Boolean {
        val tokens = args.filter { it.isNotEmpty() }
        val command = tokens.firstOrNull() ?: return false
        // Global options (-c, --config-env, --exec-path, ...) must not precede the git command
        if (command.startsWith("-")) return true
        val execOptions = listOf("--upload-pack", "--receive-pack", "--exec")
        return tokens.drop(1).any { token ->
            execOptions.any { token == it || token.startsWith("$it=") } ||
                (command == "clone" && (token == "-u" || (token.startsWith("-u") && !token.startsWith("--"))))
        }
    }

    // ===========================================
    // Plugin Tool Execution
    // ===========================================

    /**
     * Execute a plugin tool by converting it to a PluginStep and running it
     * through the existing PluginStepRunner.
     *
     * @param toolName Tool name identifying the plugin and its action
     * @param input JSON input parameters
     * @return ToolResult with the plugin's output
     */
    private fun executePluginTool(toolName: String, input: JsonObject): ToolResult {
        if (pluginRegistry == null) {
            return ToolResult("Plugin registry not available", isError = true)
        }

        // 1. Parse tool name
        val parsed = PluginToolAdapter.parseToolName(toolName)
            ?: return ToolResult("Invalid plugin tool name: $toolName", isError = true)
        val (pluginId, actionName) = parsed

        // 2. Lookup loaded plugin
        val loadedPlugin = pluginRegistry.get(pluginId)
            ?: return ToolResult("Plugin not found: $pluginId", isError = true)

        // 3. Verify action exists
        val actionDef = loadedPlugin.actions.find { it.name == actionName }
            ?: return ToolResult("Action '$actionName' not found in plugin '$pluginId'", isError = true)

        // 4. Convert input to params Map, starting with the action name
        val params = LinkedHashMap<String, String>()
        params["action"] = actionName
        input.entries.forEach { (k, v) ->
            params[k] = when (v) {
                is JsonPrimitive -> v.contentOrNull ?: v.toString()
                is JsonNull -> ""
                else -> v.toString()
            }
        }

        // 5. Build PluginStep
        val step = ExecutionStep.PluginStep(
            stepId = "tool-${System.currentTimeMillis()}",
            pluginId = pluginId,
            action = actionName,
            params = params
        )

        // 6. Build ExecutionContext
        val context = ExecutionContext(
            planId = "tool-exec-${System.currentTimeMillis()}",
            sessionId = "tool-use",
            callerId = "v3-tool"
        )

        // 7. Run through PluginStepRunner
        return try {
            val result = runBlocking {
                PluginStepRunner(loadedPlugin, step, context).runStep()
            }

            when (result) {
                is ExecutionResult.Success -> {
                    val output = result.output
                    val text = buildString {
                        output.stdout?.let { append(it).append("\n") }
                        if (output.json.isNotEmpty()) {
                            output.json.forEach { (k, v) -> append("$k: $v").append("\n") }
                        }
                    }
                    ToolResult(text.ifBlank { "Plugin action completed successfully." }.trim())
                }
                is ExecutionResult.Failure -> {
                    ToolResult("Plugin error: ${result.error}", isError = true)
                }
                else -> {
                    ToolResult("Plugin returned unexpected result", isError = true)
                }
            }
        } catch (e: Exception) {
            ToolResult("Plugin execution failed: ${e.message}", isError = true)
        }
    }

}
