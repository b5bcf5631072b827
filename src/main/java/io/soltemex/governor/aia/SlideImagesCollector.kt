package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import org.jsoup.nodes.Element

/**
 * 슬라이드 이미지 병렬 수집기.
 *
 * 요소 각각에 [SlideImageTask] 를 띄워 결과를 합침. 이미지가 없는 항목은 결과에서 빠짐.
 */
internal class SlideImagesCollector(
    private val elements: List<Element>,
    private val semaphore: Semaphore,
    private val presentation: String,
    private val generator: AiaImageGenerator,
    private val assistant: AiaAssistant,
) {
    suspend fun runSuspend(scope: CoroutineScope): Map<String, String> = with(scope) {
        // Every element gets its own async right away. Only the semaphore limits concurrency. Null
        // results are dropped, and toMap keeps the last value for a repeated data-slide key.
        elements.map { element ->
            async {
                SlideImageTask(semaphore, element, presentation, generator, assistant)
                    .runSuspend()
            }
        }.awaitAll().filterNotNull().toMap()
    }
}
