/*
 * Generates one slide background under a semaphore permit, returning pairIndex with a base64 data
 * URL, or reusing existing data.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 슬라이드 배경 이미지 1장 생성 태스크. 인덱스가 totalCount 와 같고 기존 data 가 있으면 생성 없이 그대로 반환.
 */
internal class SlideBackgroundTask(
    private val semaphore: Semaphore,
    private val currentIndex: Int,
    private val totalCount: Int,
    private val existingData: String?,
    private val pairIndex: Int,
    private val generator: AiaImageGenerator,
    private val promptPrefix: String,
    private val assistant: AiaAssistant,
    private val results: List<Pair<Int, String>>,
) {
    suspend fun runSuspend(): Pair<Int, String>? = semaphore.withPermit {
        // Reuse skips generation and logging: currentIndex 3, totalCount 3 with data returns
        // (pairIndex, data).
        if (currentIndex == totalCount && existingData != null) return@withPermit Pair(pairIndex, existingData)
        val prompt = promptPrefix
        val image = generator.generateImage(prompt)
        // Count is 1-based over results.size: index 0 of 4 reads 1/4.
        AiaAssistant.logProgress(assistant, AiaAssistant.formatLocalized(assistant, "슬라이드 배경 %1\$d/%2\$d 완료", "Slide background %1\$d/%2\$d done", currentIndex + 1, results.size))
        // Null image yields null, not a pair.
        image?.let { Pair(pairIndex, "data:${it.mimeType};base64,${it.base64}") }
    }
}
