package io.soltemex.governor.tools

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Default ToolExecutor implementation for Executor Ring.
 *
 * Executes tool_use blocks from LLM responses.
 *
 * Supported tools:
 * - file_read: Read file content from workspace
 * - file_write: Write file (GovernorEnforcer path validation)
 * - file_edit: Precise text replacement (old_text → new_text)
 * - shell_run: Shell command execution
 * - general_scan: Any folder → structured overview
 * - web_search: Real-time web search (Tavily API)
 * - web_extract: Extract page content from URL (Tavily API)
 * - human_ask: Request human confirmation via DAG events
 *
 * Auto-initialization:
 * - On generated project file_write, autoInitGradleWrapper copies gradlew if missing.
 */
class SoltemexToolExecutor(
    private val governorEnforcer: GovernorEnforcer? = null,
    private val maxTurns: Int = 100,
    private val timeoutMs: Long = 60_000  // 60s default
) : ToolExecutor {

    private val webSearchTool = WebSearchTool(timeoutMs = minOf(timeoutMs / 4, 30_000L))

    // Active calls tracker (for telemetry)
    private val activeCalls = AtomicInteger(0)


    /**
     * File tree overview for directories.
     * Returns a compact listing: file count, sizes, extensions.
     */
    private fun generalScan(dir: File, depth: Int): ToolResult {
        val sb = StringBuilder()
        sb.appendLine("Folder: ${dir.absolutePath}")
        sb.appendLine()

        val allFiles = dir.walkTopDown().maxDepth(depth)
            .filter { it.isFile }
            .filter { VisibleFileFilter.isVisibleSourcePath(it) }
            .toList()

        val byExt = allFiles.groupBy { it.extension.lowercase().ifBlank { "(no ext)" } }
            .mapValues { it.value.size }
            .toList().sortedByDescending { it.second }

        sb.appendLine("Total: ${allFiles.size} files")
        sb.appendLine()
        sb.appendLine("By type:")
        byExt.take(10).forEach { (ext, count) ->
            sb.appendLine("  .$ext: $count")
        }
        if (byExt.size > 10) sb.appendLine("  ... +${byExt.size - 10} types")

        sb.appendLine()
        sb.appendLine("Contents:")
        dir.listFiles()?.sortedBy { it.name }?.forEach { f ->
            if (f.isDirectory) {
                val subCount = f.walkTopDown().maxDepth(depth - 1).filter { it.isFile }.count()
                sb.appendLine("  ${f.name}/ ($subCount files)")
            } else {
                val sizeStr = when {
                    f.length() > 1024 -> "${"%.1f".format(f.length() / 1024.0)}KB"
                    else -> "${f.length()}B"
                }
                sb.appendLine("  ${f.name} ($sizeStr)")
            }
        }

        /**
         * Hint the LLM what types of files are present.
         */
        val hasCode = byExt.any { it.first in listOf("kt", "java", "py", "js", "ts", "rs", "go") }
        val hasData = byExt.any { it.first in listOf("csv", "xlsx", "xls", "json") }
        val hasDocs = byExt.any { it.first in listOf("md", "txt", "pdf", "docx") }
        val hasSql  = byExt.any { it.first in listOf("sql", "ddl") }

        sb.appendLine()
        val hints = mutableListOf<String>()
        if (hasCode) hints.add("code files included")
        if (hasData) hints.add("data files included")
        if (hasDocs) hints.add("doc files included")
        if (hasSql)  hints.add("SQL files included")
        if (hints.isNotEmpty()) sb.appendLine("Hints: ${hints.joinToString(", ")}")
        println("[SCAN] general_scan: ${dir.name} — ${allFiles.size} files")

        return ToolResult(content = sb.toString().trim(), isError = false)
    }

    /**
     * Auto-initialize gradle wrapper from the sandbox.
     *
     * Called when build.gradle.kts is detected and no gradlew exists.
     * 1. Look for gradlew in ~/.soltemex/sandbox/ (generated projects)
     * 2. Copy gradlew + gradle/wrapper/ to the project directory
     * 3. Set executable permission
     *
     * Returns a message about what was done, or null if no action taken.
     */
    private fun autoInitGradleWrapper(fileList: List<Pair<String, String>>): String? {
        // Check if any build.gradle.kts was just written without gradlew nearby
        val gradleFile = fileList.firstOrNull { (path, _) ->
            (path.endsWith("build.gradle.kts") || path.endsWith("build.gradle"))
        } ?: return null

        val gradleFilePath = resolvePath(gradleFile.first)
        val projectDir = File(gradleFilePath).parentFile ?: return null
        val gradlewFile = File(projectDir, "gradlew")

        // Already exists — skip
        if (gradlewFile.exists()) return null

        try {
            println("[TOOL] auto-init: gradle wrapper needed in $projectDir")

            // Search for gradlew in the sandbox
            val workspaceRoot = java.nio.file.Path.of(
                System.getProperty("user.home"), ".soltemex", "sandbox"
            )

            /**
             * Find any gradlew in workspace:
             */
            val gradlewSource: Path? = java.nio.file.Files.walk(workspaceRoot, 5)
                .filter { it.fileName?.toString() == "gradlew" && Files.isExecutable(it) }
                .findFirst()
                .orElse(null)
                ?.parent

            if (gradlewSource != null) {
                val srcGradlew = gradlewSource.resolve("gradlew")

                // Copy gradlew
                java.nio.file.Files.copy(srcGradlew, gradlewFile.toPath())
                gradlewFile.setExecutable(true)

                // Copy gradle/wrapper/ directory
                val projectWrapperDir = File(projectDir, "gradle/wrapper")
                projectWrapperDir.mkdirs()
                val srcWrapperDir = gradlewSource.resolve("gradle/wrapper")
                if (java.nio.file.Files.exists(srcWrapperDir)) {
                    java.nio.file.Files.list(srcWrapperDir).forEach { srcFile ->
                        val dest = File(projectWrapperDir, srcFile.fileName.toString())
                        java.nio.file.Files.copy(srcFile, dest.toPath())
                    }
                }

                println("[TOOL] auto-init: gradlew copied from $gradlewSource")
                return "✅ gradlew auto-configured. Build: export JAVA_HOME=/usr/lib/jvm/java-17-openjdk-amd64 && ./gradlew compileKotlin"
            }

            println("[TOOL] auto-init: no gradlew found in sandbox")
            return "⚠ gradlew not found. Run `gradle wrapper --gradle-version 8.5` via shell_run."

        } catch (e: Exception) {
            println("[TOOL] auto-init failed: ${e.message}")
            return null
        }
    }




    /**
     * Precise text replacement — file_edit.
     * old_text must appear exactly once in the file.
     * Preserves all other content (no full-file rewrite).
     */
    private fun executeFileEdit(input: JsonObject): ToolResult {
        val rawPath = input["path"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'path' parameter required", isError = true)
        val oldText = input["old_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'old_text' parameter required", isError = true)
        val newText = input["new_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'new_text' parameter required", isError = true)

        val path = resolvePath(rawPath)
        val file = File(path)

        if (!file.exists()) return ToolResult("File not found: $rawPath", isError = true)

        val content = file.readText()
        val occurrences = content.split(oldText).size - 1

        if (occurrences == 0) {
            return ToolResult("old_text not found in $rawPath", isError = true)
        }
        if (occurrences > 1) {
            return ToolResult(
                "old_text found $occurrences times in $rawPath — must be unique. Provide more context.",
                isError = true
            )
        }

        val newContent = content.replace(oldText, newText)
        file.writeText(newContent)
        return ToolResult("Edited $rawPath: replaced 1 occurrence (${oldText.length} → ${newText.length} chars)", isError = false)
    }



}
