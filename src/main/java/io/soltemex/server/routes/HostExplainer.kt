/*
 * Builds a plain-language explanation card for a process, startup entry, file or folder by sending
 * one completion request to the user's configured LLM. explain() first checks a shared in-memory
 * cache, then gathers facts from the request and, depending on kind, adds process launch details
 * or file metadata. All blocking lookups run on the IO dispatcher. The reply's outermost JSON
 * object is mapped into HostExplanation fields; if none parses, the raw text is used instead.
 * Every result, parsed or not, is cached under its key, and entries are only overwritten, never
 * removed.
 */
package io.soltemex.server.routes

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.PromptSectionStore
import io.soltemex.server.registry.SoltemexRegistry
import io.soltemex.server.service.LlmKeyResolver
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

/**
 * PC 안 항목에 대한 쉬운 풀이 — LLM 1회 호출 + 짧은 캐시.
 *
 * 서버가 이름/PID/경로 같은 사실을 모아서,
 * 설정된 LLM 1회 호출로 풀이 카드로 번역한다. 출력 = 구조화된 필드(JSON);
 * JSON을 못 읽으면 원문 전체를 what 에 담는다.
 *
 * (userId, kind, subject, pid, path, lang) 키로 10분 캐시. 사용자 설정의 모델로 호출
 * (LlmKeyResolver).
 */
object HostExplainer {

    /**
     * 600,000 ms. An entry older than this is recomputed the next time the same key is requested.
     */
    private const val CACHE_MS = 10 * 60 * 1000L
    /**
     * Each value pairs the write time with the card. Two simultaneous misses for one key both call
     * the model, and the last write wins.
     */
    private val cache = ConcurrentHashMap<String, Pair<Long, HostExplanation>>()
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Phrase sent on the ACTION line. Kinds not listed here get the generic fallback when the
     * prompt is built.
     */
    private val ACTION = mapOf(
        "process" to "end this process now",
        "startup" to "turn this app off at startup",
        "folder" to "delete this folder",
        "file" to "move this file to the Recycle Bin",
    )
    /**
     * Language codes not listed fall back to Korean when the prompt is built.
     */
    private val LANGUAGE = mapOf("ko" to "Korean", "en" to "English", "ja" to "Japanese")

    /**
     * 파일/폴더 종류일 때 파일 자체에서 사실을 더 모은다.
     */
    private fun fileFacts(path: String): Map<String, String> {
        // Insertion order is kept so facts reach the prompt in the order they were added.
        val out = linkedMapOf<String, String>()
        val f = File(path)
        // 파일이 이미 없으면 그 사실만 돌려준다.
        if (!f.exists()) {
            out["existsNow"] = "no — already gone from this location"
            return out
        }
        out["existsNow"] = "yes"
        try {
            val attrs = Files.readAttributes(f.toPath(), BasicFileAttributes::class.java)
            out["sizeBytesNow"] =
                if (attrs.isDirectory) "folder" else attrs.size().toString()
            // Cuts the ISO-8601 text to 19 characters, keeping date and seconds and dropping
            // fractions and the trailing Z.
            out["created"] = attrs.creationTime().toString().take(19)
            out["lastModified"] = attrs.lastModifiedTime().toString().take(19)
            out["lastOpened"] = attrs.lastAccessTime().toString().take(19) +
                " (Windows may not update this exactly)"
        } catch (_: Throwable) { /* 잠긴 항목은 메타데이터 접근이 막힐 수 있다 */ }

        // Windows에서 읽기/쓰기 핸들을 열 수 있으면 다른 프로그램이 잡고 있지 않다.
        if (f.isFile && PlatformUtil.isWindows()) {
            // The handle is opened for read and write and closed at once. On failure the
            // exception's simple class name is appended to the answer.
            out["inUseByAProgram"] =
                runCatching {
                    Files.newByteChannel(
                        f.toPath(),
                        StandardOpenOption.READ,
                        StandardOpenOption.WRITE
                    ).close()
                    "no"
                }.getOrElse { "yes or locked (${it::class.simpleName})" }
        }

        // 파일 인덱스에서 같은 이름의 다른 파일을 찾는다 — 사용자가 사본인지 구분하게.
        if (f.isFile) {
            // Any failure in the index lookup is swallowed, so sameNameElsewhere is simply absent.
            runCatching {
                val name = f.name
                val copies = HostPcMap.locate(name).exact
                    .filter { !it.path.equals(f.path, ignoreCase = true) }
                // Lists at most five copies with sizes in MB to one decimal, e.g. 3,670,016 bytes
                // gives 3.5 MB. The same-size note checks every copy, not only the five listed.
                out["sameNameElsewhere"] = when {
                    copies.isEmpty() -> "none found in soltemex's file index"
                    else -> copies.take(5).joinToString("; ") { c ->
                        "${c.path} (${"%.1f".format(c.sizeBytes / (1024.0 * 1024.0))} MB)"
                    } + if (copies.any { it.sizeBytes == f.length() }) " — at least one has the SAME size (likely a copy)" else ""
                }
            }
        }
        return out
    }

    /**
     * [req]를 풀이 카드로 만든다. 설정 저장소나 모델이 없으면 예외를 던진다.
     */
    suspend fun explain(req: HostExplainRequest, userId: Long?): HostExplanation {
        // A null userId, pid or path becomes the text "null", e.g. "7|process|x.exe|1234|null|en".
        val key = listOf(
            userId,
            req.kind,
            req.subject,
            req.pid,
            req.facts["path"],
            req.lang
        ).joinToString("|")
        // A fresh hit returns before any IO or model call. A stale entry stays until it is
        // replaced at the end of this method.
        cache[key]?.let { (at, v) -> if (System.currentTimeMillis() - at < CACHE_MS) return v }

        // 사실: 클라이언트가 준 것이 뼈대 — 비어 있지 않은 값만 800자까지 싣는다.
        val facts = linkedMapOf<String, String>()
        facts["name"] = req.subject
        // Client facts can overwrite name. The later pid and os entries overwrite client values of
        // the same key.
        req.facts.forEach { (k, v) -> if (v.isNotBlank()) facts[k] = v.take(800) }
        if (req.kind == "process" && req.pid != null) {
            facts["pid"] = req.pid.toString()
            // Any failure reading launch info yields an empty map, so pid is still sent.
            facts += withContext(Dispatchers.IO) {
                // 프로세스 시작 세부
                runCatching {
                    val o = ProcessLaunchInfo.ofPid(req.pid)
                    buildMap<String, String> {
                        o.startType?.let { put("startType", it) }
                        o.execCores?.let { put("execCores", "$it of ${o.hostCores} CPU core(s) — limited from using all cores") }
                        o.commandLine?.let { put("startedBy", it) }
                    }
                }.getOrDefault(emptyMap())
            }
        }
        // 파일/폴더: OS 메타데이터 + 같은 이름 사본 대조로 보강.
        if (req.kind == "file" || req.kind == "folder") {
            // A missing or blank path skips file facts entirely.
            req.facts["path"]?.takeIf { it.isNotBlank() }?.let {
                facts += withContext(Dispatchers.IO) { fileFacts(it) }
            }
        }
        facts["os"] = System.getProperty("os.name") + " " + System.getProperty("os.version")

        // These errors propagate to the caller, and nothing is cached.
        val store = SoltemexRegistry.platformStore ?: error("LLM settings store is not ready")
        val cfg = LlmKeyResolver.resolve(null, userId, store)
            ?: error("No AI model is set up — add one in Settings")
        // Prefers governorModel and falls back to generatorModel.
        val provider = LlmKeyResolver.createProvider(cfg, cfg.governorModel ?: cfg.generatorModel, userId)
        val system = PromptSectionStore.loadSection("system-explain")
            .ifBlank { error("prompt section system-explain is missing") }
        // 호출마다 달라지는 과제(KIND/ACTION/LANGUAGE)와 사실은 사용자 프롬프트에 둔다.
        val prompt = buildString {
            appendLine("KIND: ${req.kind}")
            appendLine("ACTION: ${ACTION[req.kind] ?: "remove or stop this item"}")
            appendLine("LANGUAGE: ${LANGUAGE[req.lang] ?: "Korean"}")
            appendLine()
            appendLine("FACTS:")
            facts.forEach { (k, v) -> appendLine("- $k: $v") }
        }
        val resp = provider.call(
            LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                model = provider.defaultModel,
                maxTokens = 1200,
                systemPrompt = system,
                templateId = "SYSTEM_EXPLAIN",
            )
        )

        val text = resp.content.trim()
        // Takes the text from the first '{' to the last '}', so surrounding prose or code fences
        // are ignored. Invalid JSON or a non-object leaves obj null.
        val obj = text.indexOf('{').takeIf { it >= 0 }?.let { start ->
            text.lastIndexOf('}').takeIf { it > start }?.let { end ->
                runCatching { json.parseToJsonElement(text.substring(start, end + 1)).jsonObject }.getOrNull()
            }
        }
        val out = if (obj == null) {
            // The whole trimmed reply goes into what, and the other text fields keep their
            // defaults.
            HostExplanation(what = text, facts = facts, model = provider.defaultModel)
        } else {
            // Returns "" for a missing field, a non-primitive value or a JSON null.
            fun s(k: String) = (obj[k] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
            // Lowercased first so "Safe" still matches. Any value outside the three allowed
            // becomes "".
            val safety = s("safety").lowercase()
            HostExplanation(
                summary = s("summary"),
                what = s("what"),
                why = s("why"),
                safety = safety.takeIf { it in setOf("safe", "caution", "unsafe") } ?: "",
                safetyNote = s("safetyNote"),
                advice = s("advice"),
                facts = facts,
                model = provider.defaultModel,
            )
        }
        // Fallback cards are cached for the same ten minutes as parsed ones.
        cache[key] = System.currentTimeMillis() to out
        return out
    }
}
