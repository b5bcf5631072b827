/*
 * Converts an HTML string to Markdown using Jsoup. toMarkdown picks a root element and sends each
 * top-level child to renderElement, which maps block elements to Markdown blocks and recurses into
 * wrapper elements. Text inside blocks goes through renderInline, and tables go through
 * tableToMarkdown. No state is shared between calls: each function returns a string that its
 * caller concatenates, so every block ends with its own blank line to keep blocks apart.
 */
package io.soltemex.governor.aia

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

/**
 * HTML to Markdown converter.
 *
 * AIA HTML specific elements:
 *   - <section> → rendered children + separator
 *   - <figure> → image + caption in italics
 *   - <table> → GFM table
 *   - Callout (div.m-callout) → > **Note** line
 *   - KPI strip → horizontal arrangement string
 *   - Strikethrough: <del>, <strike> and <s> tags
 */
object HtmlToMarkdown {

    /**
     * AIA HTML fragment -> Markdown string conversion: entry point.
     * Starts from the `.o-container` subtree, falling back to the body.
     */
    fun toMarkdown(html: String): String {
        val doc = Jsoup.parse(html)
        // Only element children of the chosen root are rendered, so bare text sitting directly
        // under it is not emitted.
        val container = doc.selectFirst(".o-container") ?: doc.body() ?: return ""
        val sb = StringBuilder()
        for (child in container.children()) {
            sb.append(renderElement(child))
        }
        // trimEnd removes whitespace only, so a final "---\n\n" from a section becomes "---"
        // before the single closing newline is added; a root with no children yields just "\n".
        return sb.toString().trimEnd() + "\n"
    }

    private fun renderElement(el: Element): String {
        val tag = el.tagName().lowercase()
        return when {
            // ── Section ──
            tag == "section" -> {
                // Children are rendered recursively as blocks, then a horizontal rule closes the
                // section.
                val children = el.children().joinToString("") { renderElement(it) }
                "$children\n---\n\n"
            }

            // ── Heading ──
            tag.matches(Regex("h[1-6]")) -> {
                // The character after 'h' is the level, e.g. "h3" gives 3 and the prefix "### ".
                val level = tag[1].digitToInt()
                "${"#".repeat(level)} ${renderInline(el)}\n\n"
            }

            // ── Paragraph ──
            tag == "p" -> {
                "${renderInline(el)}\n\n"
            }

            // ── Unordered list ──
            tag == "ul" -> {
                // "> li" takes only direct li children; a list nested inside an item goes through
                // renderInline, which merges its text into that item's line.
                val items = el.select("> li").joinToString("") { li ->
                    "- ${renderInline(li)}\n"
                }
                "$items\n"
            }

            // ── Ordered list ──
            tag == "ol" -> {
                // Items are numbered by position from 1, e.g. the third li becomes "3. ".
                val items = el.select("> li").mapIndexed { i, li ->
                    "${i + 1}. ${renderInline(li)}\n"
                }.joinToString("")
                "$items\n"
            }

            // ── Blockquote ──
            tag == "blockquote" -> {
                // Every descendant p becomes a quoted line; blockquote text that is not inside a p
                // is not emitted.
                val lines = el.select("p").joinToString("") { p ->
                    "> ${renderInline(p)}\n"
                }
                "$lines\n"
            }

            // ── Code block ──
            tag == "pre" -> {
                val code = el.selectFirst("code")
                // className is the whole class attribute, so "language-kotlin" becomes "kotlin";
                // with no code element or a blank class the fence has no language.
                val lang = code?.className()?.replace("language-", "")?.takeIf { it.isNotBlank() } ?: ""
                // Without a code child, the pre element's own text is used.
                val text = code?.text() ?: el.text()
                "```$lang\n$text\n```\n\n"
            }

            // ── Table ──
            tag == "table" -> {
                tableToMarkdown(el) + "\n"
            }

            // ── Figure (AIA specific) ──
            tag == "figure" -> {
                val img = el.selectFirst("img")
                val caption = el.selectFirst("figcaption")?.text()
                if (img != null) {
                    // A blank alt falls back to the caption, then to an empty string.
                    val alt = img.attr("alt").let { if (it.isBlank()) caption ?: "" else it }
                    val src = img.attr("src")
                    val captionLine = if (caption != null) "*$caption*\n" else ""
                    "![$alt]($src)\n$captionLine\n"
                } else {
                    // A figure with no img is treated as a plain wrapper.
                    el.children().joinToString("") { renderElement(it) }
                }
            }

            // ── Standalone image ──
            tag == "img" -> {
                "![${el.attr("alt")}](${el.attr("src")})\n\n"
            }

            // ── HR ──
            tag == "hr" -> {
                "---\n\n"
            }

            // ── Div — class distinguishes AIA components ──
            tag == "div" -> {
                when {
                    el.hasClass("m-callout") -> {
                        // The callout is flattened to plain text, so its inline formatting is not
                        // kept.
                        val text = el.text()
                        "> **Note**: $text\n\n"
                    }
                    el.hasClass("o-kpi-strip") -> {
                        // Cards are joined on one line, e.g. two cards give "**A**: 1 | **B**: 2";
                        // a missing label or value renders as empty.
                        val cards = el.select(".m-kpi-card")
                        cards.joinToString(" | ") { card ->
                            val label = card.selectFirst(".m-kpi-label")?.text() ?: ""
                            val value = card.selectFirst(".m-kpi-value")?.text() ?: ""
                            "**$label**: $value"
                        } + "\n\n"
                    }
                    else -> el.children().joinToString("") { renderElement(it) }
                }
            }

            // ── Transparent wrapping ──
            else -> {
                // Unknown wrappers contribute only their element children, so their own direct
                // text nodes are dropped.
                el.children().joinToString("") { renderElement(it) }
            }
        }
    }

    /**
     * Render inline content recursively: emphasis, strikethrough, code, links and line breaks;
     * any other element contributes its rendered children, text nodes their text.
     */
    private fun renderInline(el: Element): String {
        val sb = StringBuilder()
        // childNodes, unlike children(), includes text nodes, so text and markup keep their
        // original order.
        for (child in el.childNodes()) {
            when (child) {
                is TextNode -> sb.append(child.text())
                is Element -> {
                    val tag = child.tagName().lowercase()
                    when (tag) {
                        "strong", "b" -> {
                            sb.append("**${renderInline(child)}**")
                        }
                        "em", "i" -> {
                            sb.append("*${renderInline(child)}*")
                        }
                        "del", "s", "strike" -> {
                            sb.append("~~${renderInline(child)}~~")
                        }
                        "code" -> {
                            // Code spans use plain text; any markup inside them is not converted.
                            sb.append("`${child.text()}`")
                        }
                        "a" -> {
                            // The link text is rendered recursively, and href is copied unchanged.
                            sb.append("[${renderInline(child)}](${child.attr("href")})")
                        }
                        "br" -> {
                            sb.append("\n")
                        }
                        else -> {
                            // Unlisted inline elements such as span are transparent.
                            sb.append(renderInline(child))
                        }
                    }
                }
            }
        }
        return sb.toString()
    }

    /**
     * <table> → GFM table; pipes in cells are escaped and short rows are padded with empty cells.
     */
    private fun tableToMarkdown(table: Element): String {
        // select matches every descendant tr, including rows from thead, tbody and tfoot in
        // document order.
        val rows = table.select("tr")

        // Escaping pipes keeps a cell from splitting into columns; rows with no th or td are
        // removed.
        val data = rows.map { tr ->
            tr.select("th, td").map { renderInline(it).replace("|", "\\|") }
        }.filter { it.isNotEmpty() }

        if (data.isEmpty()) return ""

        // Rows of 3 and 2 cells give colCount 3, and the shorter row gets one "" appended.
        val colCount = data.maxOf { it.size }
        val padded = data.map { row ->
            (0 until colCount).map { row.getOrElse(it) { "" } }
        }

        val sb = StringBuilder()
        // The first remaining row always becomes the header, whether its cells are th or td.
        sb.appendLine("| ${padded[0].joinToString(" | ")} |")
        // The separator row has one "---" for each column.
        sb.appendLine("| ${padded[0].joinToString(" | ") { "---" }} |")
        for (i in 1 until padded.size) {
            sb.appendLine("| ${padded[i].joinToString(" | ")} |")
        }
        return sb.toString()
    }
}
