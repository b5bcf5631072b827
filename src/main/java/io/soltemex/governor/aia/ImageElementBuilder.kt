/*
 * Builds a figure for an image file: the caption becomes an element via parseHtml, and an img tag
 * carrying the file's bytes as base64 is put in front of it.
 */
package io.soltemex.governor.aia

import org.jsoup.nodes.Element
import java.io.File
import java.util.Base64

internal class ImageElementBuilder(
    private val f: File,
    private val roleCaptions: Map<String, String>,
    private val alts: Map<String, String>,
) : () -> Element {
    override fun invoke(): Element {
        // The lowercased extension picks the MIME type, and unrecognized extensions default to
        // PNG.
        val mime = when (f.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"; "webp" -> "image/webp"; else -> "image/png"
        }
        // Role captions win over alt text; otherwise sales_chart.png becomes "sales chart".
        val caption = roleCaptions[f.name]
            ?: alts[f.name]
            ?: f.nameWithoutExtension.replace('_', ' ')
        // The image is embedded inline as a data URI in front of the caption.
        val fig = caption.parseHtml()
        fig.prependElement("img")
            .attr("src", "data:$mime;base64," + Base64.getEncoder().encodeToString(f.readBytes()))
            .attr("alt", caption)
            .attr("style", "max-width:100%;height:auto;border-radius:6px")
        return fig
    }
}
