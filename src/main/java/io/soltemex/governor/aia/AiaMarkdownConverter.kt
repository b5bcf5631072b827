/*
 * Converts an HTML page into Markdown text with Jsoup. convert picks a root element and passes
 * each of its children to convertElement. convertElement recurses through block tags and emits
 * Markdown blocks. It calls inlineText for inline formatting and convertTable for pipe tables.
 * Nothing is kept between calls.
 */
package io.soltemex.governor.aia

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

object AiaMarkdownConverter {

    fun convert(html: String): String {
        val doc = Jsoup.parse(html)
        // Prefers the first element with class o-container, falls back to body, and returns an
        // empty string if neither is found.
        val container = doc.selectFirst(".o-container") ?: doc.body() ?: return ""
        val sb = StringBuilder()
        for (child in container.children()) {
            sb.append(convertElement(child))
        }
        // Trailing newlines and the last separator are trimmed so the result ends with exactly one
        // newline; a lone paragraph "Hi" yields "Hi\n".
        return sb.toString().trimEnd() + "\n"
    }

    private fun convertElement(el: Element): String {
        val tag = el.tagName().lowercase()
        return when {
            tag == "section" -> {
                val inner = el.children().joinToString("") { convertElement(it) }
                // Each section is followed by a horizontal rule, so consecutive sections are
                // separated by "---".
                inner + "\n---\n\n"
            }
            tag.matches(Regex("h[1-6]")) -> {
                // The digit after "h" gives the heading level, e.g. h3 becomes "### ".
                val level = tag[1].digitToInt()
                "#".repeat(level) + " " + inlineText(el) + "\n\n"
            }
            tag == "p" -> inlineText(el) + "\n\n"
            tag == "ul" -> {
                // "> li" takes only direct items; a nested list's text is flattened into its
                // parent item by inlineText.
                el.select("> li").joinToString("") { li ->
                    "- " + inlineText(li) + "\n"
                } + "\n"
            }
            tag == "ol" -> {
                // Numbering always starts at 1; the list's own attributes are not read.
                el.select("> li").mapIndexed { i, li ->
                    "${i + 1}. " + inlineText(li) + "\n"
                }.joinToString("") + "\n"
            }
            tag == "blockquote" -> {
                // Only p descendants are quoted, so a blockquote holding bare text yields just a
                // blank line.
                el.select("p").joinToString("") { "> " + inlineText(it) + "\n" } + "\n"
            }
            tag == "pre" -> {
                val code = el.selectFirst("code")
                // A class "language-kotlin" becomes "kotlin"; any other classes on the element
                // stay in the fence label.
                val lang = code?.className()?.replace("language-", "")?.ifBlank { "" } ?: ""
                // Without a code child, the pre element's own text becomes the block body.
                val body = code?.text() ?: el.text()
                "```$lang\n$body\n```\n\n"
            }
            tag == "table" -> convertTable(el) + "\n"
            tag == "figure" -> {
                val img = el.selectFirst("img")
                val caption = el.selectFirst("figcaption")?.text()
                if (img != null) {
                    // A blank alt falls back to the caption text.
                    val alt = img.attr("alt").ifBlank { caption ?: "" }
                    val src = img.attr("src")
                    val cap = if (caption != null) "*$caption*\n" else ""
                    "![$alt]($src)\n$cap\n"
                } else {
                    // A figure without an img is treated as a plain container.
                    el.children().joinToString("") { convertElement(it) }
                }
            }
            tag == "img" -> {
                val alt = el.attr("alt")
                val src = el.attr("src")
                "![$alt]($src)\n\n"
            }
            tag == "hr" -> "---\n\n"
            tag == "div" -> {
                when {
                    // The callout's whole text becomes one "Note" quote, dropping inner
                    // formatting.
                    el.hasClass("m-callout") -> {
                        val text = el.text()
                        "> **Note**: $text\n\n"
                    }
                    el.hasClass("o-kpi-strip") -> {
                        // Cards join on one line, e.g. "42 Users | 7 Teams".
                        el.select(".m-kpi-card").joinToString(" | ") { card ->
                            val num = card.selectFirst(".a-kpi-number")?.text() ?: ""
                            val label = card.selectFirst(".a-kpi-label")?.text() ?: ""
                            "$num $label"
                        } + "\n\n"
                    }
                    else -> el.children().joinToString("") { convertElement(it) }
                }
            }
            else -> el.children().joinToString("") { convertElement(it) }
        }
    }

    /**
     * Walks child nodes in order, wrapping known inline tags in Markdown markers recursively;
     * other tags contribute only their content.
     */
    private fun inlineText(el: Element): String {
        val sb = StringBuilder()
        for (node in el.childNodes()) {
            when (node) {
                is TextNode -> sb.append(node.text())
                is Element -> {
                    val t = node.tagName().lowercase()
                    when (t) {
                        "strong", "b" -> sb.append("**${inlineText(node)}**")
                        "em", "i" -> sb.append("*${inlineText(node)}*")
                        "strike", "s", "del" -> sb.append("~~${inlineText(node)}~~")
                        "code" -> sb.append("`${node.text()}`")
                        "a" -> {
                            // The href is copied exactly as written, relative or not.
                            val href = node.attr("href")
                            sb.append("[${inlineText(node)}]($href)")
                        }
                        "br" -> sb.append("\n")
                        else -> sb.append(inlineText(node))
                    }
                }
            }
        }
        return sb.toString()
    }

    private fun convertTable(table: Element): String {
        val rows = mutableListOf<List<String>>()
        for (row in table.select("tr")) {
            // Pipes in cell text are escaped so they don't split columns.
            val cells = row.select("th, td").map { inlineText(it).replace("|", "\\|") }
            // Rows without th or td cells are skipped.
            if (cells.isNotEmpty()) rows.add(cells)
        }
        if (rows.isEmpty()) return ""

        // Pad every row to the widest row's column count
        val colCount = rows.maxOf { it.size }
        // Short rows are padded with empty cells, e.g. rows of 2 and 3 cells both become 3
        // columns.
        val padded = rows.map { row ->
            (0 until colCount).map { i -> row.getOrElse(i) { "" } }
        }

        val sb = StringBuilder()
        // The first row is always the header, whether its cells are th or td.
        sb.appendLine("| " + padded[0].joinToString(" | ") + " |")
        sb.appendLine("| " + padded[0].joinToString(" | ") { "---" } + " |")
        for (i in 1 until padded.size) {
            sb.appendLine("| " + padded[i].joinToString(" | ") + " |")
        }
        return sb.toString()
    }
}
