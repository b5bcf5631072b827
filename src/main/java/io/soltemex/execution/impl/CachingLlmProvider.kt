/*
 * Wraps another provider and answers repeated calls without images from an in-memory LRU map,
 * while every other member is forwarded to base unchanged.
 */
package io.soltemex.execution.impl

import java.util.Collections

/**
 * CachingLlmProvider — answers a repeated identical request (without images) from memory instead
 * of calling [base] again. Keeps the last [maxEntries] answers.
 */
class CachingLlmProvider(
    val base: LlmProvider,
    private val maxEntries: Int = 256,
) : LlmProvider by base {

    /**
     * The map is access-ordered, so a hit refreshes its entry. With maxEntries 256, inserting a
     * 257th entry evicts the least recently used one.
     */
    private val cache: MutableMap<LlmRequest, LlmResponse> = Collections.synchronizedMap(
        object : LinkedHashMap<LlmRequest, LlmResponse>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<LlmRequest, LlmResponse>?) = size > maxEntries
        }
    )

    override suspend fun call(request: LlmRequest): LlmResponse {
        if (request.images.isNotEmpty()) return base.call(request)
        cache[request]?.let { return it }
        return base.call(request).also { cache[request] = it }
    }
}
