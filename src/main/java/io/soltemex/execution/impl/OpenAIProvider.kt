package io.soltemex.execution.impl

import java.io.File
import java.util.concurrent.atomic.AtomicLong

import kotlinx.serialization.json.JsonObject

/**
 * Matches gpt-5 and up, including gpt-10; gpt-4o and gpt-5o fail the digit and boundary checks.
 */
val GPT5_PLUS = Regex("^gpt-(?:[5-9]|\\d{2,})(?:\\b|[.-]).*")

private val cacheDiagSeq = AtomicLong()

val GPT6_PLUS = Regex("^gpt-(?:[6-9]|\\d{2,})(?:\\b|[.-]).*")

/** 캐시 진단 (SOLTEMEX_CACHE_DIAG=<dir>). 도구 목록과 프롬프트를 파일로 덤프. */
internal fun cacheDiag(request: LlmRequest, body: JsonObject) {
    // An unset or blank variable turns dumping off without any message.
    val dir = System.getenv("SOLTEMEX_CACHE_DIAG")?.takeIf { it.isNotBlank() } ?: return
    try {
        // The counter is process-wide and zero-padded, so file names sort in call order.
        val n = cacheDiagSeq.incrementAndGet()
        val tag = (request.perfTag ?: "none").replace(Regex("[^A-Za-z0-9_-]"), "_")
        val f = File(dir, "%06d_%s.txt".format(n, tag))
        f.parentFile.mkdirs()
        f.writeText(
            "=== TOOLS\n${body["tools"] ?: ""}\n" +
                "=== SYSTEM\n${request.systemPrompt ?: ""}\n" +
                "=== CACHEABLE\n${request.systemPromptCacheable ?: ""}\n" +
                "=== DYNAMIC\n${request.systemPromptDynamic ?: ""}\n" +
                "=== USER\n${request.prompt}"
        )
    } catch (e: Exception) {
        // Failures are printed, never thrown, so dumping cannot fail the request.
        println("[CACHE-DIAG] failed: ${e.message}")
    }
}
