package io.soltemex.governor.aia

import java.math.BigInteger
import kotlin.jvm.internal.Ref
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.jsoup.nodes.Element
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth

object AiaDocxConverter {

    // ====== Data Classes ======

    data class ThemePalette(
        val accent: String,
        val accentAlt: String,
        val textColor: String,
        val textSecondary: String,
        val headerBg: String,
        val surfaceBg: String
    )

    private data class Bd(val sz: Int, val color: String)

    private data class CodeToken(val text: String, val type: TokenType)

    private enum class TokenType {
        NORMAL, KEYWORD, COMMENT, STRING, NUMBER, PREPROCESSOR
    }

    /**
     * Walks element children in document order. The same first ref is passed into every recursive
     * call, so one flag is shared across the whole card.
     */
    private fun fillCardWalk(
        first: Ref.BooleanRef, cell: XWPFTableCell, cardAccent: String,
        palette: ThemePalette, root: Element
    ) {
        for (child in root.children()) {
            val cls = child.classNames()
            val tag = child.tagName()

            when {
                // Eyebrow
                cls.contains("a-eyebrow") -> {
                    val p = fillCardParagraph(first, cell)
                    p.spacingAfter = 20
                    val r = p.createRun()
                    r.setText(child.text().uppercase())
                    r.fontSize = 8
                    r.isBold = true
                    r.color = cardAccent
                    r.fontFamily = "맑은 고딕"
                }

                // Heading → accent color
                tag in setOf("h2", "h3", "h4", "h5") || cls.any { it in setOf("a-h2", "a-h3", "a-h4") } -> {
                    val p = fillCardParagraph(first, cell)
                    p.spacingAfter = 40
                    val r = p.createRun()
                    r.setText(child.text())
                    r.isBold = true
                    r.fontSize = 11
                    r.color = cardAccent
                    r.fontFamily = "맑은 고딕"
                }

                // Stat → large number
                cls.contains("a-stat") -> {
                    val p = fillCardParagraph(first, cell)
                    p.spacingAfter = 0
                    val r = p.createRun()
                    r.setText(child.text())
                    r.isBold = true
                    r.fontSize = if (cls.contains("a-stat-lg")) 18 else 15
                    r.color = cardAccent
                    r.fontFamily = "맑은 고딕"
                }

                // Stat unit / trend
                cls.contains("a-stat-unit") || cls.contains("a-stat-trend") -> {
                    val p = fillCardParagraph(first, cell)
                    p.spacingAfter = 60
                    val r = p.createRun()
                    r.setText(child.text())
                    r.fontSize = 9
                    r.color = palette.textSecondary
                    r.fontFamily = "맑은 고딕"
                }

                // Paragraph
                tag == "p" -> {
                    val p = fillCardParagraph(first, cell)
                    p.spacingAfter = 40
                    renderInlineContent(p, child, palette, false, false)
                }

                // List
                tag == "ul" || tag == "ol" -> {
                    // select matches li at any depth, so nested items are numbered in the same
                    // 1-based sequence.
                    child.select("li").forEachIndexed { idx, li ->
                        val p = fillCardParagraph(first, cell)
                        p.spacingAfter = 30
                        // A hanging indent equal to the left indent starts the prefix at the
                        // margin. Wrapped lines then line up 200 twips (10 pt) in.
                        p.indentationLeft = 200
                        p.indentationHanging = 200
                        p.setSpacingBetween(1.1)
                        val r = p.createRun()
                        val prefix = if (tag == "ol") "${idx + 1}. " else "• "
                        r.setText("$prefix${li.text()}")
                        r.fontSize = 10
                        r.color = palette.textSecondary
                        r.fontFamily = "맑은 고딕"
                    }
                }

                // Media and tables are not rendered inside cards
                tag in setOf("canvas", "svg", "img", "figure", "table") -> { }

                // Containers: recurse; leaves: plain text
                else -> {
                    // children() lists elements only, so text sitting beside child elements in a
                    // container is not emitted. Blank leaves produce no paragraph.
                    if (child.children().isEmpty() && child.text().isNotBlank()) {
                        val p = fillCardParagraph(first, cell)
                        p.spacingAfter = 40
                        val r = p.createRun()
                        r.setText(child.text())
                        r.fontSize = 10
                        r.color = palette.textColor
                        r.fontFamily = "맑은 고딕"
                    } else {
                        fillCardWalk(first, cell, cardAccent, palette, child)
                    }
                }
            }
        }
    }

    // ====== Helpers ======

    private fun blendChannel(hex: String, offset: Int): Int {
        val s = hex.substring(offset, offset + 2)
        return s.toInt(16)
    }

    /**
     * DXA is twentieths of a point, so 1440 is one inch.
     */
    private fun setTableWidth(width: CTTblWidth, value: Int) {
        width.w = BigInteger.valueOf(value.toLong())
        width.type = STTblWidth.DXA
    }

    private fun isBlockElement(e: Element): Boolean =
        e.classNames().any {
            it in setOf(
                "m-card", "m-callout", "m-callout-warn", "m-kpi", "m-kpi-card",
                "m-table-wrap", "m-quote-block", "m-highlight-box"
            )
        }
}
