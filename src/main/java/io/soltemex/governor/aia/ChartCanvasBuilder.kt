/*
 * Builds a chart figure element whose leading canvas carries the given id in data-chart.
 */
package io.soltemex.governor.aia

import org.jsoup.nodes.Element

internal class ChartCanvasBuilder(
    private val configs: Map<String, String>,
    private val i: Int,
    private val fallback: String,
    private val id: String,
) : () -> Element {
    override fun invoke(): Element {
        // Keys are 1-based: i = 0 reads chart-1, and a missing key uses fallback.
        val cfg = configs["chart-${i + 1}"] ?: fallback
        val fig = cfg.parseHtml()
        fig.prependElement("canvas").attr("data-chart", id)
        return fig
    }
}
