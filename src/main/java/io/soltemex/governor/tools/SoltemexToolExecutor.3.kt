package io.soltemex.governor.tools

import io.soltemex.governor.ConversationSession
import io.soltemex.governor.IntegrityAnalyzer
import io.soltemex.governor.ProjectFramework
import io.soltemex.governor.routine.RoutineContext
import io.soltemex.governor.routine.RoutineRunner
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Soltemex Tool Executor -- 실제 도구 실행 엔진
 */
class SoltemexToolExecutor {

    private val routineRunner = RoutineRunner()

    // ═══════════════════════════════════════════
    // Manual File Extraction (regex fallback)
    // ═══════════════════════════════════════════

    /**
     * Manual extraction of path+content pairs from broken/complex JSON.
     * Uses regex to find "path":"..." and "content":"..." pairs individually.
     * Handles large files with escape sequences.
     */
    private fun extractFilesManually(raw: String): List<Pair<String, String>> {
        val results = mutableListOf<Pair<String, String>>()

        val pathPattern = Regex("""\"path\"\s*:\s*\"([^\"]+)\"""")
        val contentPattern = Regex("""\"content\"\s*:\s*\"((?:[^\"\\]|\\.)*)\"""")

        val paths = pathPattern.findAll(raw).map { it.groupValues[1] }.toList()
        val contents = contentPattern.findAll(raw).map { it.groupValues[1] }.toList()

        if (paths.size == contents.size && paths.isNotEmpty()) {
            for (i in paths.indices) {
                val c = contents[i]
                    .replace("\\n", "\n").replace("\\t", "\t")
                    .replace("\\\"", "\"").replace("\\\\", "\\")
                    .replace("\\u0024", "$")
                results.add(paths[i] to c)
            }
        } else {
            val segments = raw.split(Regex("""\},\s*\{"""))
            for (seg in segments) {
                val p = pathPattern.find(seg)?.groupValues?.get(1) ?: continue
                val contentStart = seg.indexOf("\"content\"")
                if (contentStart < 0) continue
                val colonPos = seg.indexOf(':', contentStart + 9)
                if (colonPos < 0) continue
                val quoteStart = seg.indexOf('"', colonPos + 1)
                if (quoteStart < 0) continue
                val quoteEnd = seg.lastIndexOf('"')
                if (quoteEnd <= quoteStart) continue
                val c = seg.substring(quoteStart + 1, quoteEnd)
                    .replace("\\n", "\n").replace("\\t", "\t")
                    .replace("\\\"", "\"").replace("\\\\", "\\")
                    .replace("\\u0024", "$")
                results.add(p to c)
            }
        }

        println("[TOOL] file_write_batch manual extract: ${results.size} files found")
        return results
    }

    // ═══════════════════════════════════════════
    // Coding Block Execution
    // ═══════════════════════════════════════════

    private fun executeCodeWrite(input: JsonObject): ToolResult {
        // Parse ===FILE: path=== ... ===END=== markers from files_text
        val filesText = input["files_text"]?.jsonPrimitive?.contentOrNull
            ?: return ToolResult("ERROR: 'files_text' parameter required", true)

        val files = parseMarkerFiles(filesText)
        if (files.isEmpty()) {
            return ToolResult("ERROR: No files found. Use ===FILE: path=== ... ===END=== markers.", true)
        }
        if (files.size > 50) {
            return ToolResult("ERROR: max 50 files per batch (got ${files.size})", true)
        }

        println("[TOOL] code_write: ${files.size} files parsed from markers")
        return writeFiles(files, "code_write")
    }

    /**
     * Parse ===FILE: path=== ... ===END=== markers from plain text.
     * No JSON escaping needed — content is literal between markers.
     */
    private fun parseMarkerFiles(text: String): List<Pair<String, String>> {
        val results = mutableListOf<Pair<String, String>>()
        val filePattern = Regex("""===FILE:\s*(.+?)\s*===""")
        val endMarker = "===END==="
        var pos = 0
        while (pos < text.length) {
            val fileMatch = filePattern.find(text, pos) ?: break
            val path = fileMatch.groupValues[1].trim()
            val contentStart = fileMatch.range.last + 1
            // Skip leading newline after ===FILE: path===
            val actualStart = if (contentStart < text.length && text[contentStart] == '\n') {
                contentStart + 1
            } else contentStart

            val endPos = text.indexOf(endMarker, actualStart)
            if (endPos < 0) {
                // No ===END=== — take rest as content
                val content = text.substring(actualStart).trimEnd()
                if (path.isNotBlank() && content.isNotBlank()) {
                    results.add(path to content)
                }
                break
            }
            // Strip trailing newline before ===END===
            val content = text.substring(actualStart, endPos).trimEnd('\n', '\r')
            if (path.isNotBlank()) {
                results.add(path to content)
            }
            pos = endPos + endMarker.length
        }
        return results
    }

    private fun writeFiles(fileList: List<Pair<String, String>>, method: String): ToolResult {
        val results = mutableListOf<String>()
        var successCount = 0
        var failCount = 0
        for ((path, content) in fileList) {
            try {
                val resolved = resolvePath(path)
                val file = File(resolved)
                file.parentFile?.mkdirs()
                file.writeText(content)
                results.add("OK: $path (${content.length} chars)")
                successCount++
            } catch (e: Exception) {
                results.add("FAIL: $path — ${e.message}")
                failCount++
            }
        }

        // Project root: directory holding the Gradle build file or src folder, else the file's parent
        val projectRoot = fileList.firstOrNull()?.let { (path, _) ->
            val resolved = resolvePath(path)
            val parts = resolved.split("/")
            val srcIdx = parts.indexOf("src")
            val gradleIdx = parts.indexOfLast { it == "build.gradle.kts" || it == "settings.gradle.kts" }
            when {
                gradleIdx >= 0 -> parts.take(gradleIdx).joinToString("/")
                srcIdx >= 0 -> parts.take(srcIdx).joinToString("/")
                else -> File(resolved).parent
            }
        }

        println("[TOOL] file_write_batch ($method): $successCount success, $failCount fail out of ${fileList.size}")

        // Auto-init Gradle Wrapper
        val gradleHint = autoInitGradleWrapper(fileList)
        val hintText = if (gradleHint != null) "\n$gradleHint" else ""
        val rootHint = if (projectRoot != null) "\nProject root: $projectRoot" else ""

        // Run routines over the written files and append their feedback
        val routineSession = ConversationSession()
        val routineCtx = RoutineContext("", routineSession,
            changedFiles = fileList.map { resolvePath(it.first) }, projectRoot = projectRoot)
        val routineResults = runBlocking {
            routineRunner.runAll(routineCtx)
        }
        val feedback = routineRunner.formatFeedback(routineResults)
        val feedbackText = if (feedback != null) "\n\n$feedback" else ""

        return ToolResult(
            "Batch write: $successCount/${fileList.size} files created$rootHint\n" + results.joinToString("\n") + hintText + feedbackText
        )
    }

    /**
     * IntegrityAnalyzer 실행 (auto-fix)
     *
     * Re-writes the files the analyzer fixed.
     * Returns a formatted summary string, or null if the analysis failed.
     */
    private fun runIntegrityAnalyzer(fileList: List<Pair<String, String>>): String? {
        return try {
            // Convert to GeneratedFile list (with resolved paths)
            val generatedFiles = fileList.map { (path, _) ->
                val resolved = resolvePath(path)
                IntegrityAnalyzer.GeneratedFile(resolved, File(resolved).readText())
            }

            // Infer framework from file extensions
            val hasJava = generatedFiles.any { it.path.endsWith(".java") }
            val hasKotlin = generatedFiles.any { it.path.endsWith(".kt") }
            val inferredFw = when {
                hasJava && !hasKotlin -> ProjectFramework.SPRING_BOOT_JAVA
                hasKotlin && !hasJava -> ProjectFramework.SPRING_BOOT_KOTLIN
                else -> null
            }

            val result = IntegrityAnalyzer.analyze(generatedFiles, inferredFw)

            // Write fixed files back to disk
            var fixCount = 0
            for (fixed in result.files) {
                val original = generatedFiles.find { it.path == fixed.path }
                if (original != null && original.content != fixed.content) {
                    File(fixed.path).writeText(fixed.content)
                    fixCount++
                }
            }

            // Build summary
            val autoFixed = result.changes.filter { it.autoFixed }
            val warnings = result.warnings

            if (autoFixed.isEmpty() && warnings.isEmpty()) {
                println("[INTEGRITY] All checks passed (${generatedFiles.size} files)")
                "✅ IntegrityAnalyzer: ${generatedFiles.size} files passed"
            } else {
                val summary = buildString {
                    if (autoFixed.isNotEmpty()) {
                        appendLine("🔧 IntegrityAnalyzer auto-fix ${autoFixed.size} entries ($fixCount files updated):")
                        for (change in autoFixed.take(5)) {
                            appendLine("  - [${change.checkName}] ${change.description}")
                        }
                        if (autoFixed.size > 5) appendLine("  ... and ${autoFixed.size - 5} more")
                    }
                    if (warnings.isNotEmpty()) {
                        appendLine("⚠ Warnings: ${warnings.size}")
                        for (w in warnings.take(3)) {
                            appendLine("  - [${w.checkName}] ${w.description}")
                        }
                    }
                }
                println("[INTEGRITY] ${autoFixed.size} fixes, ${warnings.size} warnings, $fixCount files updated")
                summary.trim()
            }
        } catch (e: Exception) {
            println("[INTEGRITY] Failed: ${e.message}")
            null
        }
    }

}
