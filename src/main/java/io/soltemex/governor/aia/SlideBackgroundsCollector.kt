package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * 슬라이드 배경 이미지 병렬 수집기.
 *
 * 요청당 1장을 만들고, 인덱스가 totalCount 와 같은 요청은 existingData 가 있으면
 * 실제 생성 없이 그것을 재사용. 이미지가 없는 항목은 결과에서 빠짐.
 */
internal class SlideBackgroundsCollector(
    private val pairs: List<Pair<Int, String>>,
    private val semaphore: Semaphore,
    private val totalCount: Int,
    private val existingData: String?,
    private val generator: AiaImageGenerator,
    private val assistant: AiaAssistant,
) {
    /**
     * Results keep the order of pairs, minus entries whose generation returned null.
     */
    suspend fun runSuspend(scope: CoroutineScope): List<Pair<Int, String>> = with(scope) {
        // currentIndex is the position in pairs, so reuse only triggers when totalCount is below
        // pairs.size. pair.first becomes the result index and pair.second the prompt prefix.
        pairs.mapIndexed { currentIndex, pair ->
            async {
                SlideBackgroundTask(
                    semaphore, currentIndex, totalCount, existingData,
                    pair.first, generator, pair.second, assistant, pairs,
                ).runSuspend()
            }
        }.awaitAll().filterNotNull()
    }
}
