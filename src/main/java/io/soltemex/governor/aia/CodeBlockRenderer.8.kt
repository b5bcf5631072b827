package io.soltemex.governor.aia

import java.math.BigInteger
import kotlin.jvm.internal.Ref
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.jsoup.nodes.Element
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth

// Excerpt: this part of the CodeBlockRenderer object holds the helpers that lay out the
// contents of table cells, plus the nested value types the renderer works with.
// Member declared in another part and used here:
//   private fun appendRuns(paragraph: XWPFParagraph, node: Node, theme: ThemePalette, flag: Boolean, flagAlt: Boolean)
object CodeBlockRenderer {

    // ────────────── Themes ──────────────

    data class ThemePalette(
        val accent: String,
        val accentAlt: String,
        val textColor: String,
        val textSecondary: String,
        val headerBg: String,
        val surfaceBg: String,
    )

    // ────────────── Table renderer ──────────────

    private fun XWPFTableCell.centeredCellParagraph(first: Ref.BooleanRef): XWPFParagraph {
        /**
         * Reuses the cell's existing first paragraph only while the flag is true, then clears it
         * so later calls append. paragraphs.first() throws if the cell has no paragraph.
         */
        val p = if (first.element) paragraphs.first() else addParagraph()
        p.alignment = ParagraphAlignment.CENTER
        first.element = false
        return p
    }

    private fun XWPFTableCell.cellParagraph(first: Ref.BooleanRef): XWPFParagraph {
        val p = if (first.element) paragraphs.first() else addParagraph()
        first.element = false
        return p
    }

    private fun XWPFTableCell.firstOrNewParagraph(first: Ref.BooleanRef): XWPFParagraph {
        val p = if (first.element) paragraphs.first() else addParagraph()
        first.element = false
        return p
    }

    private fun XWPFTableCell.renderCellChildren(
        first: Ref.BooleanRef,
        textDark: String,
        theme: ThemePalette,
        parent: Element,
    ) {
        for (child in parent.children()) {
            val cls = child.classNames()
            val tag = child.tagName()

            // Branch order decides elements with several classes: "a-eyebrow" wins over a heading,
            // and "a-stat" wins over "a-stat-unit".
            when {
                "a-eyebrow" in cls -> {
                    val p = firstOrNewParagraph(first)
                    // Spacing values are in twentieths of a point, so 20 is 1 pt.
                    p.setSpacingAfter(20)
                    val run = p.createRun()
                    // Kotlin's uppercase() ignores the default locale.
                    run.setText(child.text().uppercase())
                    run.setFontSize(8)
                    run.setBold(true)
                    run.setColor(textDark)
                    run.setFontFamily("맑은 고딕")
                }

                tag in setOf("h2", "h3", "h4", "h5") || cls.any { it in setOf("a-h2", "a-h3", "a-h4") } -> {
                    val p = firstOrNewParagraph(first)
                    p.setSpacingAfter(40)
                    val run = p.createRun()
                    run.setText(child.text())
                    run.setBold(true)
                    run.setFontSize(11)
                    run.setColor(textDark)
                    run.setFontFamily("맑은 고딕")
                }

                "a-stat" in cls -> {
                    val p = firstOrNewParagraph(first)
                    p.setSpacingAfter(0)
                    val run = p.createRun()
                    run.setText(child.text())
                    run.setBold(true)
                    // "a-stat-lg" only takes effect on elements that also carry "a-stat".
                    run.setFontSize(if ("a-stat-lg" in cls) 18 else 15)
                    run.setColor(textDark)
                    run.setFontFamily("맑은 고딕")
                }

                "a-stat-unit" in cls || "a-stat-trend" in cls -> {
                    val p = firstOrNewParagraph(first)
                    p.setSpacingAfter(60)
                    val run = p.createRun()
                    run.setText(child.text())
                    run.setFontSize(9)
                    run.setColor(theme.textSecondary)
                    run.setFontFamily("맑은 고딕")
                }

                tag == "p" -> {
                    val p = firstOrNewParagraph(first)
                    p.setSpacingAfter(40)
                    appendRuns(p, child, theme, false, false)
                }

                tag == "ul" || tag == "ol" -> {
                    // select matches every descendant li, so items of nested lists get their own
                    // lines and advance the index.
                    for ((i, li) in child.select("li").withIndex()) {
                        val p = firstOrNewParagraph(first)
                        p.setSpacingAfter(30)
                        p.setIndentationLeft(200)
                        // Equal left and hanging indents of 200 twips keep the bullet at the
                        // margin and align wrapped lines 10 pt in.
                        p.setIndentationHanging(200)
                        p.setSpacingBetween(1.1)
                        // The index is zero-based, so the first ordered item reads "1. ".
                        val bullet = if (tag == "ol") "${i + 1}. " else "\u2022 "
                        val r = p.createRun()
                        r.setText(bullet + li.text())
                        r.setFontSize(10)
                        r.setColor(theme.textSecondary)
                        r.setFontFamily("맑은 고딕")
                    }
                }

                // These elements and all their text are dropped without adding a paragraph.
                tag in setOf("canvas", "svg", "img", "figure", "table") -> { /* not rendered inside cells */ }

                else -> {
                    // Recurse into containers (divs, sections, etc.)
                    if (child.children().isNotEmpty()) {
                        // Passes the same flag down, so only the first paragraph produced anywhere
                        // in the cell reuses the existing one.
                        renderCellChildren(first, textDark, theme, child)
                    } else {
                        val text = child.text()
                        // A blank leaf adds no paragraph and leaves the flag unchanged.
                        if (text.isNotBlank()) {
                            val p = firstOrNewParagraph(first)
                            p.setSpacingAfter(40)
                            val run = p.createRun()
                            run.setText(child.text())
                            run.setFontSize(10)
                            run.setColor(theme.textColor)
                            run.setFontFamily("맑은 고딕")
                        }
                    }
                }
            }
        }
    }

    // ────────────── Utility ──────────────

    private fun parseHexByte(hex: String, offset: Int): Int {
        // Reads two hex digits starting at offset, so "1F2A3B" at offset 2 gives 0x2A = 42. Throws
        // when fewer than two characters remain or a digit is not hex.
        return hex.substring(offset, offset + 2).toInt(16)
    }

    private fun setTableWidthDxa(tblW: CTTblWidth, dxa: Int) {
        // DXA means twentieths of a point, so 1440 is one inch.
        tblW.setW(BigInteger.valueOf(dxa.toLong()))
        tblW.setType(STTblWidth.DXA)
    }

    private fun isCardElement(el: Element): Boolean {
        val cls = el.classNames()
        return cls.any { it in setOf("m-card", "m-callout", "m-callout-warn", "m-kpi", "m-kpi-card", "m-table-wrap", "m-quote-block", "m-highlight-box") }
    }

    // ────────────── State ──────────────

    private var listDepth = 0

    fun hexByteAt(hex: String, offset: Int): Int = parseHexByte(hex, offset)

    // ────────────── Nested models ──────────────

    private data class Bd(val sz: Int, val color: String)
    private data class CodeToken(val text: String, val type: TokenType)
    private enum class TokenType { NORMAL, KEYWORD, COMMENT, STRING, NUMBER, PREPROCESSOR }
}
