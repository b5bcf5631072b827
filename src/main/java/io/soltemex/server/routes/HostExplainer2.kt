/*
 * Builds a detailed AI explanation for one host item: a process, startup entry, folder or file.
 * `explain` merges the request's facts with freshly observed state. For processes that state comes
 * from `ProcessInspector`; for files and folders it comes from `collectFileState`, and both run on
 * the IO dispatcher. The facts are sent as a plain-text prompt under the stored `system-explain`
 * prompt, and the reply is parsed into a `HostExplanation`. Results live in a shared concurrent
 * map keyed per user and item, so repeated calls within the TTL skip the model entirely.
 */
package io.soltemex.server.routes

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.PromptSectionStore
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.SoltemexLlmKeyResolver
import io.soltemex.util.PlatformUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * HostExplainer2 — 항목(프로세스 · 시작 프로그램 · 폴더 · 파일) 하나에 대한 자세한 설명.
 *
 * 요청에 담긴 사실에 지금 확인한 사실(프로세스 정보, 파일의 존재 여부 · 크기 · 시각,
 * 사용 중 여부, 같은 이름의 다른 파일)을 더해 AI에게 보내고,
 * 응답 JSON(summary / what / why / safety / safetyNote / advice)을 HostExplanation으로 만든다.
 * safety는 "safe" · "caution" · "unsafe" 중 하나가 아니면 빈 문자열이 된다.
 * JSON을 읽지 못하면 응답 전체를 what으로 돌려준다.
 * 같은 항목에 대한 결과는 10분 동안 캐시한다.
 */
object HostExplainer2 {

    // 캐시 키 → (설명한 시각, 설명)
    private val explanationCache = ConcurrentHashMap<String, Pair<Long, HostExplanation>>()
    /**
     * 10 × 60 × 1000 = 600,000 ms. Expired entries are never removed here; they stay until the
     * same key is explained again and overwritten.
     */
    private const val cacheTtlMs: Long = 10 * 60 * 1000

    /**
     * Lenient parsing tolerates loosely formed model JSON, and ignoring unknown keys means extra
     * fields in the reply never make parsing fail.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val actionByKind = mapOf(
        "process" to "end this process now",
        "startup" to "turn this app off at startup",
        "folder" to "delete this folder",
        "file" to "move this file to the Recycle Bin"
    )

    private val languageNames = mapOf("ko" to "Korean", "en" to "English", "ja" to "Japanese")

    /**
     * 자세한 설명(한 항목) — 사실을 모으고 AI로 설명을 만든다
     */
    suspend fun explain(request: HostExplainRequest, userId: Long?): HostExplanation {
        // A null joins as the text "null". For example, user 7 asking in English about file a.exe
        // with no pid gives "7|file|a.exe|null|<path>|en". Including `userId` keeps different
        // users' results apart.
        val cacheKey = listOf(userId, request.kind, request.subject, request.pid,
            request.facts["path"], request.lang).joinToString("|")
        // An expired hit falls through and is rebuilt. Two concurrent calls for the same key can
        // both reach the model, and the last write wins.
        explanationCache[cacheKey]?.let { (explainedAt, cached) ->
            if (System.currentTimeMillis() - explainedAt < cacheTtlMs) {
                return cached
            }
        }

        // Insertion order is the order of the FACTS lines in the prompt. A later put with an
        // existing key replaces the value but keeps the original position.
        val facts = linkedMapOf<String, String>()
        facts["name"] = request.subject
        // Blank values are dropped and each value is cut to 800 characters. A request fact named
        // "name" overrides `subject`.
        request.facts.forEach { (key, value) -> if (value.isNotBlank()) facts[key] = value.take(800) }
        if (request.kind == "process" && request.pid != null) {
            facts["pid"] = request.pid.toString()
            // Process details are merged after the request facts, so they win on any key both
            // supply.
            facts.putAll(withContext(Dispatchers.IO) { ProcessInspector.getProcessDetails(request.pid) })
        }
        if (request.kind == "file" || request.kind == "folder") {
            request.facts["path"]?.takeIf { it.isNotBlank() }?.let { path ->
                facts.putAll(withContext(Dispatchers.IO) { collectFileState(path) })
            }
        }
        facts["os"] = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"

        val store = ServiceRegistry.llmSettingsStore()
            ?: throw IllegalStateException("LLM settings store is not ready")
        val llmSetting = SoltemexLlmKeyResolver.resolve(null, userId, store)
            ?: throw IllegalStateException("No AI model is set up — add one in Settings")
        // This value only chooses the provider; the request and the stored result both use
        // `provider.defaultModel`.
        val model = llmSetting.model ?: llmSetting.generatorModel
        val provider = SoltemexLlmKeyResolver.createProvider(llmSetting, model, userId)
        val systemPrompt = PromptSectionStore.loadSection("system-explain")
        if (systemPrompt.isBlank()) throw IllegalStateException("prompt section system-explain is missing")

        val userMessage = buildString {
            appendLine("KIND: ${request.kind}")
            appendLine("ACTION: ${actionByKind[request.kind] ?: "remove or stop this item"}")
            appendLine("LANGUAGE: ${languageNames[request.lang] ?: "Korean"}")
            appendLine()
            appendLine("FACTS:")
            facts.forEach { (key, value) -> appendLine("- $key: $value") }
        }

        val response = provider.call(LlmRequest(
            action = LlmAction.COMPLETE,
            prompt = userMessage,
            model = provider.defaultModel,
            maxTokens = 1200,
            systemPrompt = systemPrompt,
            purpose = "SYSTEM_EXPLAIN"
        ))

        val raw = response.content.trim()
        // Taking the text from the first "{" to the last "}" strips prose or code fences around
        // the JSON. `jsonEnd <= jsonStart` also covers a reply with no closing brace after the
        // opening one.
        val jsonStart = raw.indexOf('{')
        val jsonEnd = raw.lastIndexOf('}')
        val parsed = if (jsonStart < 0 || jsonEnd <= jsonStart) null else {
            try {
                json.parseToJsonElement(raw.substring(jsonStart, jsonEnd + 1)).jsonObject
            } catch (_: Throwable) {
                null
            }
        }

        // Objects, arrays and JSON null all read as an empty string, so every field is a non-null
        // trimmed string.
        fun field(key: String) = ((parsed?.get(key) as? JsonPrimitive)?.contentOrNull ?: "").trim()

        val explanation = if (parsed == null) {
            HostExplanation(what = raw, facts = facts, model = provider.defaultModel)
        } else {
            HostExplanation(
                summary = field("summary"),
                what = field("what"),
                why = field("why"),
                safety = field("safety").lowercase().takeIf { it in setOf("safe", "caution", "unsafe") } ?: "",
                safetyNote = field("safetyNote"),
                advice = field("advice"),
                facts = facts,
                model = provider.defaultModel
            )
        }
        // The fallback result from unparsable replies is cached as well, for the full TTL.
        explanationCache[cacheKey] = Pair(System.currentTimeMillis(), explanation)
        return explanation
    }

    /**
     * 파일/폴더의 지금 상태 — 존재 여부, 크기, 시각, 사용 중 여부, 같은 이름의 다른 파일
     */
    private fun collectFileState(path: String): Map<String, String> {
        val observed = linkedMapOf<String, String>()
        val file = File(path)
        if (!file.exists()) {
            // Returns with only this key, so no size, time, lock or duplicate facts appear for a
            // missing path.
            observed["existsNow"] = "no — already gone from this location"
            return observed
        }
        observed["existsNow"] = "yes"
        // If reading attributes fails, the size and time keys are omitted and the remaining checks
        // still run.
        try {
            val attributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java)
            observed["sizeBytesNow"] = if (attributes.isDirectory) "folder" else attributes.size().toString()
            // `FileTime.toString` is ISO-8601; keeping 19 characters leaves date and time to the
            // second, dropping fractions and the zone marker.
            observed["created"] = attributes.creationTime().toString().take(19)
            observed["lastModified"] = attributes.lastModifiedTime().toString().take(19)
            observed["lastOpened"] = attributes.lastAccessTime().toString().take(19) +
                " (Windows may not update this exactly)"
        } catch (_: Throwable) {}
        if (file.isFile && PlatformUtil.isWindows()) {
            observed["inUseByAProgram"] = try {
                // Opening for read and write without truncation, then closing at once, fails when
                // another process holds the file without sharing. Any failure, including a
                // permission error, is reported the same way, with the exception class name.
                Files.newByteChannel(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE).close()
                "no"
            } catch (error: Throwable) {
                "yes or locked (${error::class.simpleName})"
            }
        }
        if (file.isFile) {
            try {
                // Matches by file name only, then excludes the item's own path case-insensitively.
                val elsewhere = PcFileLocator.locateFile(file.name).entries.filter {
                    !it.path.equals(file.path, ignoreCase = true)
                }
                // At most five paths are listed, but the same-size check scans every match,
                // including those not shown.
                observed["sameNameElsewhere"] = when {
                    elsewhere.isEmpty() -> "none found in soltemex's file index"
                    else -> elsewhere.take(5).joinToString("; ") { "${it.path} (${it.sizeBytes} bytes, ${it.modified})" } +
                        if (elsewhere.any { it.sizeBytes == file.length() }) " — at least one has the SAME size (likely a copy)" else ""
                }
            } catch (_: Throwable) {}
        }
        return observed
    }
}
