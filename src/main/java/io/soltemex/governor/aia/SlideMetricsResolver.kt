package io.soltemex.governor.aia

import io.soltemex.governor.ConversationSession2
import org.jsoup.nodes.Element

/**
 * Finds the slide element by id, maps its data-slide number to the pages
 * recorded for it and resolves values from those pages; with no recorded
 * pages no page restriction is passed.
 */
internal class SlideMetricsResolver(
    private val slides: List<Element>,
    private val editor: AiaDocumentEditor,
    private val session: ConversationSession2,
    private val pagesBySlide: Map<Int, Set<String>>
) : (String) -> List<Double> {
    override fun invoke(slideId: String): List<Double> = resolveSlideMetrics(slideId)

    fun resolveSlideMetrics(slideId: String): List<Double> {
        // The first element with a matching id wins.
        val slide = slides.firstOrNull { el -> el.id() == slideId }
        val slideNumber = slide?.attr("data-slide")?.toIntOrNull()
        // A missing slide, a non-numeric data-slide or an unrecorded number all end as an empty
        // set.
        val manifestPages = slideNumber?.let { pagesBySlide[it] } ?: emptySet()
        // An empty set becomes null, meaning no page restriction rather than zero pages.
        return editor.selectPages(session, manifestPages.takeIf { it.isNotEmpty() })
    }
}
