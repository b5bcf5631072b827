package io.soltemex.governor.aia

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.jsoup.nodes.Element

/**
 * 슬라이드 이미지 1장 생성 태스크.
 *
 * 슬라이드 요소의 제목(h2/h3, 없으면 presentation)을 주제로 이미지 생성 → (`data-slide`, dataUrl) 페어 반환.
 * 이미지가 없으면 null. 세마포어로 동시 실행 수 제한.
 */
internal class SlideImageTask(
    private val semaphore: Semaphore,
    private val element: Element,
    private val presentation: String,
    private val generator: AiaImageGenerator,
    private val assistant: AiaAssistant,
) {
    /**
     * The permit is held for the whole body, generation included, so the shared semaphore caps how
     * many generateImage calls run at once.
     */
    suspend fun runSuspend(): Pair<String, String>? = semaphore.withPermit {
        // Only the first h2/h3 is used, cut to 100 characters. The presentation name stands in
        // when neither heading exists.
        val theme = element.selectFirst("h2, h3")?.text()?.take(100) ?: presentation
        val prompt = "Bright, colorful editorial illustration about $theme " +
            "(presentation: $presentation). Soft daylight, clean composition, " +
            "subject centered, light background. Pure imagery without any writing."
        // A null image makes this task return null, so the collector drops the slide.
        val image = generator.generateImage(prompt)
        image?.let {
            Pair(element.attr("data-slide"), "data:${it.mimeType};base64,${it.base64}")
        }
    }
}
