package io.soltemex.governor.tools

import io.soltemex.execution.impl.swissknife.SwissKnifeContext
import io.soltemex.knowledge.KnowledgePipeline
import java.nio.file.FileSystems
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class SoltemexToolExecutor(
    private val swissKnifeContext: SwissKnifeContext?,
    private val knowledgePipeline: KnowledgePipeline?
) {

    // ═══════════════════ file find (glob) ═══════════════════

    private fun executeFileFind(input: JsonObject): ToolResult {
        val pattern = input["pattern"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'pattern' parameter required", isError = true)
        val searchPath = input["path"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString() ?: "."
        val maxDepth = input["max_depth"]?.jsonPrimitive?.intOrNull ?: 10
        val limit = input["limit"]?.jsonPrimitive?.intOrNull ?: 100

        val basePath = Path.of(resolvePath(searchPath))
        if (!Files.exists(basePath)) {
            return ToolResult("Path not found: $searchPath", isError = true)
        }

        val matcher = FileSystems.getDefault().getPathMatcher("glob:$pattern")
        val results = mutableListOf<String>()

        Files.walk(basePath, maxDepth, FileVisitOption.FOLLOW_LINKS).use { stream ->
            stream
                .filter { path ->
                    // Match against the filename or the relative path
                    val relative = basePath.relativize(path)
                    matcher.matches(relative) || matcher.matches(path.fileName)
                }
                .limit(limit.toLong())
                .forEach { path ->
                    results.add(basePath.relativize(path).toString())
                }
        }

        return if (results.isEmpty()) {
            ToolResult("No files matching '$pattern' in $searchPath", isError = false)
        } else {
            ToolResult("Found ${results.size} files:\n${results.joinToString("\n")}", isError = false)
        }
    }

    // ═══════════════════ content search (grep) ═══════════════════

    private fun executeContentSearch(input: JsonObject): ToolResult {
        val pattern = input["pattern"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'pattern' parameter required", isError = true)
        val searchPath = input["path"]?.jsonPrimitive?.contentOrNull
            ?: swissKnifeContext?.workingDir?.toString() ?: "."
        val glob = input["glob"]?.jsonPrimitive?.contentOrNull
        val contextLines = input["context_lines"]?.jsonPrimitive?.intOrNull ?: 0
        val maxMatches = input["max_matches"]?.jsonPrimitive?.intOrNull ?: 50

        // Build grep command
        val cmd = mutableListOf("grep", "-rn")
        if (contextLines > 0) cmd.addAll(listOf("-C", contextLines.toString()))
        cmd.add("--max-count=$maxMatches")
        if (glob != null) cmd.add("--include=$glob")
        cmd.add("-E") // extended regex
        cmd.add(pattern)
        cmd.add(resolvePath(searchPath))

        val process = ProcessBuilder(cmd)
            .redirectErrorStream(true)
            .start()

        process.waitFor(10, TimeUnit.SECONDS)
        val output = process.inputStream.bufferedReader().readText().take(60_000)

        return when (process.exitValue()) {
            0 -> ToolResult(output, isError = false)
            1 -> ToolResult("No matches found for pattern: $pattern", isError = false)
            else -> ToolResult("Search error (exit ${process.exitValue()}): $output", isError = true)
        }
    }

    // ═══════════════════ knowledge vector search (RAG) ═══════════════════

    private suspend fun executeKnowledgeVectorSearch(input: JsonObject): ToolResult {
        val pipeline = knowledgePipeline
            ?: return ToolResult("RAG is not available", isError = true)

        val query = input["query"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'query' parameter required", isError = true)
        val topK = input["top_k"]?.jsonPrimitive?.intOrNull ?: 5

        val result = pipeline.search(query, topK = topK)
        val results = result.results

        return if (results.isEmpty()) {
            ToolResult("No results found for: $query", isError = false)
        } else {
            val formatted = results.mapIndexed { i, r ->
                "[${i + 1}] (score: ${"%.3f".format(r.score)}, source: ${r.sourceId})\n${r.content.take(500)}"
            }.joinToString("\n---\n")
            ToolResult("Found ${results.size} results:\n$formatted", isError = false)
        }
    }

}
