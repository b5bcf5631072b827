package io.soltemex.governor.aia

import kotlin.text.MatchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * 블록별 일러스트를 병렬로 생성하는 코루틴 블록.
 */
internal object IllustrationBatch {

    /**
     * 각 블록마다 [Semaphore] 로 동시 실행을 제한하면서 일러스트를 만든다.
     *
     * [reuseImages] 에 해당 인덱스의 이미지가 있으면 그대로 쓰고,
     * 없으면 [generator] 로 새로 생성해 data URI 로 바꾼다. 생성 실패 시 null.
     */
    suspend fun CoroutineScope.build(
        chunks: List<MatchResult>,
        semaphore: Semaphore,
        reuseImages: Map<Int, String>,
        illustrationPrompts: List<String>,
        generator: AiaImageGenerator,
        topic: String,
        editor: AiaDocumentEditor
    ): List<Pair<String, String?>> =
        chunks.mapIndexed { idx, match ->
            async {
                semaphore.acquire()
                // Released in finally so a cache hit, a generator exception or cancellation never
                // leaks a permit.
                try {
                    // 기존 이미지 재사용
                    val cached = reuseImages[idx]
                    if (cached != null) {
                        return@async Pair(match.value, cached)
                    }

                    // Needs a prompt for every chunk index; a shorter list throws here and fails
                    // awaitAll.
                    val prompt = "Bright, colorful editorial illustration: ${illustrationPrompts[idx]}. " +
                        "Context: a presentation about $topic. " +
                        "Soft daylight, clean composition, light airy colors, never a night or dark scene. " +
                        "Pure imagery without any writing."

                    val image = generator.generateImage(prompt)
                    // A null image becomes a null second value; awaitAll keeps the results in
                    // chunk order.
                    Pair(match.value, image?.let { "data:${it.mimeType};base64,${it.base64}" })
                } finally {
                    semaphore.release()
                }
            }
        }.awaitAll()
}
