package io.soltemex.server.service

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.platform.model.ModelInfo
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

/**
 * Verifies that a model ID is usable with a provider, caching results per provider and model.
 */
object ModelVerificationService {

    /** How long a verify result stays cached (5 minutes). */
    private const val CACHE_TTL_MS = 5 * 60 * 1000L

    /** Upper bound for a single verify; on timeout the result is UNKNOWN (graceful pass). */
    private const val VERIFY_TIMEOUT_MS = 5000L

    /** Outcome of a verify. */
    enum class VerifyStatus {
        VERIFIED,
        NOT_FOUND,
        UNAUTHORIZED,
        RATE_LIMITED,
        UNKNOWN,
    }

    /**
     * verifiedAt starts the TTL: a result made at t is served from the cache until t + 299999 ms.
     */
    data class VerifyResult(
        val status: VerifyStatus,
        val message: String,
        val verifiedAt: Long = System.currentTimeMillis(),
    )

    private val cache = ConcurrentHashMap<String, VerifyResult>()

    /**
     * Verifies [modelId] against [provider]. Cached results younger than the TTL are returned as is;
     * errors are mapped by [classifyError], a timeout yields UNKNOWN.
     */
    suspend fun verify(provider: LlmProvider, modelId: String): VerifyResult {
        /**
         * Keyed by provider class name, so all instances of one provider class share entries for
         * the same model ID.
         */
        val cacheKey = "${provider::class.java.simpleName}:$modelId"
        /**
         * Expired entries are dropped only when read. Two concurrent misses both call the
         * provider, and the later put wins.
         */
        cache[cacheKey]?.let { cached ->
            if (System.currentTimeMillis() - cached.verifiedAt < CACHE_TTL_MS) return cached
            cache.remove(cacheKey)
        }
        val result = withTimeoutOrNull(VERIFY_TIMEOUT_MS) {
            try {
                val model = provider.hasModel(modelId)
                if (model != null) {
                    VerifyResult(VerifyStatus.VERIFIED, "Model '${modelId}' found in provider '${model.provider}'.")
                } else {
                    VerifyResult(VerifyStatus.NOT_FOUND, "Model '$modelId' not found.")
                }
            } catch (e: CancellationException) {
                // withTimeoutOrNull signals its timeout with a CancellationException subclass.
                // Catching it below as a plain Exception would turn a timeout into a classifyError
                // result instead of the UNKNOWN fallback. It would also swallow cancellation of
                // the caller.
                throw e
            } catch (e: Exception) {
                classifyError(modelId, e.message ?: e.toString())
            }
        } ?: VerifyResult(VerifyStatus.UNKNOWN, "Verify timeout (>${VERIFY_TIMEOUT_MS}ms) — graceful pass")
        /**
         * Every outcome is cached, including timeouts and UNAUTHORIZED. A re-registered key still
         * reads as UNAUTHORIZED for up to 5 minutes unless clearCache is called.
         */
        cache.put(cacheKey, result)
        return result
    }

    /**
     * [modelId] as the provider lists it; a provider that lists no models is called once with it
     * (its error, such as a 404, is classified by the caller) and the model is taken from the catalog.
     */
    private suspend fun LlmProvider.hasModel(modelId: String): ModelInfo? {
        val listed = listModels()
        if (listed.isNotEmpty()) return listed.find { it.id == modelId }
        call(LlmRequest(LlmAction.COMPLETE, "Say 'ok' in one word.", modelId, 10))
        return ModelCatalogService.classifyModel(modelId)
    }

    /** Maps a provider error message to a verify result. */
    private fun classifyError(modelId: String, errMsg: String): VerifyResult {
        // Locale.ROOT keeps lowercasing independent of the default locale.
        val lower = errMsg.lowercase(Locale.ROOT)
        // Checks run in order and match substrings anywhere, so a message containing both "404"
        // and "api key" becomes NOT_FOUND.
        val isNotFound = lower.contains("404")
                || lower.contains("not found")
                || lower.contains("미존재")
                || lower.contains("not exist")
                || lower.contains("model_not_found")
        if (isNotFound) return VerifyResult(VerifyStatus.NOT_FOUND, "❌ Model '$modelId' 자체 provider API 안 부재. 추천 model 사용 의무. (원본 에러: ${errMsg.take(120)})")

        // 401 / bad key -> UNAUTHORIZED
        val isUnauth = lower.contains("401")
                || lower.contains("unauthorized")
                || lower.contains("api key")
                || lower.contains("invalid_api_key")
        if (isUnauth) return VerifyResult(VerifyStatus.UNAUTHORIZED, "❌ API key 결함. Settings → LLM Provider 안 key 재등록 의무. (원본 에러: ${errMsg.take(120)})")

        // 429 / quota -> RATE_LIMITED
        val isRate = lower.contains("429")
                || lower.contains("rate limit")
                || lower.contains("quota")
                || lower.contains("resource_exhausted")
        if (isRate) return VerifyResult(VerifyStatus.RATE_LIMITED, "⚠ Rate limit 일시 도달 — verify 통과 처리 (실제 model 자체 정상 등록 추정). (원본 에러: ${errMsg.take(120)})")

        // anything else -> UNKNOWN (graceful pass)
        return VerifyResult(VerifyStatus.UNKNOWN, "⚠ Verify 결과 unknown — graceful pass. (원본 에러: ${errMsg.take(120)})")
    }

    /** Empties the verify cache. */
    fun clearCache() = cache.clear()
}
