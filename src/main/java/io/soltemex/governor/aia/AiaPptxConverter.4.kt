package io.soltemex.governor.aia

import java.awt.Color
import java.awt.geom.Rectangle2D
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.apache.poi.xslf.usermodel.XSLFTextBox
import org.jsoup.nodes.Element

object AiaPptxConverter {

    // Deck themes keyed by deck class name
    private val palettes: Map<String, SlideTheme> = mapOf(
        "deck-midnight" to SlideTheme("deck-midnight",
            bgStart = Color(0x0b, 0x0b, 0x14), bgEnd = Color(0x07, 0x07, 0x0d),
            text = Color(0xe0, 0xf7, 0xfa), textSecondary = Color(0x80, 0xde, 0xea),
            accent = Color(0x00, 0x97, 0xa7), accentAlt = Color(0x00, 0xb0, 0xff),
            border = Color(0x00, 0xde, 0xea), surface = Color(0x12, 0x12, 0x22),
            divider = Color(0x00, 0xde, 0xea)),
        "deck-noir" to SlideTheme("deck-noir",
            bgStart = Color(0x0a, 0x0a, 0x0a), bgEnd = Color(0x14, 0x14, 0x14),
            text = Color(0xe0, 0xe1, 0xe6), textSecondary = Color(0x74, 0x77, 0x7f),
            accent = Color(0xa9, 0xd2, 0x26), accentAlt = Color(0x43, 0x4d, 0x5b),
            border = Color(0x1e, 0x1e, 0x2e), surface = Color(0x1f, 0x1f, 0x28),
            divider = Color(0x1e, 0x1e, 0x2e)),
        "deck-aurora" to SlideTheme("deck-aurora",
            bgStart = Color(0x0a, 0x0e, 0x1a), bgEnd = Color(0x10, 0x14, 0x24),
            text = Color(0xe8, 0xf5, 0xe9), textSecondary = Color(0xa5, 0xd6, 0xa7),
            accent = Color(0x66, 0xbb, 0x6a), accentAlt = Color(0xab, 0x47, 0xbc),
            border = Color(0x66, 0xbb, 0x6a), surface = Color(0x16, 0x1a, 0x2a),
            divider = Color(0xab, 0x47, 0xbc)),
        "deck-minimal" to SlideTheme("deck-minimal",
            bgStart = Color(0xff, 0xff, 0xff), bgEnd = Color(0xf5, 0xf5, 0xf5),
            text = Color(0x1a, 0x1a, 0x1a), textSecondary = Color(0x66, 0x66, 0x66),
            accent = Color(0x21, 0x21, 0x21), accentAlt = Color(0x75, 0x75, 0x75),
            border = Color(0xbd, 0xbd, 0xbd), surface = Color(0xee, 0xee, 0xee),
            divider = Color(0xbd, 0xbd, 0xbd)),
        "deck-blueprint" to SlideTheme("deck-blueprint",
            bgStart = Color(0x0a, 0x14, 0x2a), bgEnd = Color(0x0f, 0x1a, 0x30),
            text = Color(0xe3, 0xf2, 0xfd), textSecondary = Color(0x90, 0xca, 0xf9),
            accent = Color(0x1e, 0x88, 0xe5), accentAlt = Color(0x64, 0xb5, 0xf6),
            border = Color(0x64, 0xb5, 0xf6), surface = Color(0x15, 0x20, 0x3a),
            divider = Color(0x1e, 0x88, 0xe5)),
        "deck-copper" to SlideTheme("deck-copper",
            bgStart = Color(0x1a, 0x0f, 0x0a), bgEnd = Color(0x24, 0x16, 0x0e),
            text = Color(0xfd, 0xf0, 0xe0), textSecondary = Color(0xff, 0xcc, 0x80),
            accent = Color(0xff, 0x6f, 0x00), accentAlt = Color(0xff, 0xb7, 0x4d),
            border = Color(0xff, 0xb7, 0x4d), surface = Color(0x2a, 0x1a, 0x10),
            divider = Color(0xff, 0x6f, 0x00)),
    )

    private const val SLIDE_WIDTH = 960.0
    private const val SLIDE_HEIGHT = 540.0
    private const val PADDING = 54.0
    /**
     * This equals SLIDE_WIDTH - 2 * PADDING (960 - 108), so change all three together.
     */
    private const val CONTENT_WIDTH = 852.0

    enum class AccentStyle {
        TOP_STRIPE,
        LEFT_STRIPE,
        ACCENT_HEADER,
        BOTTOM_BAR,
    }

    data class SlideTheme(
        val name: String,
        val bgStart: Color,
        val bgEnd: Color,
        val text: Color,
        val textSecondary: Color,
        val accent: Color,
        val accentAlt: Color,
        val border: Color,
        val surface: Color,
        val divider: Color,
    )

    // --- Icon List ---

    private fun renderIconList(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, PADDING, 68.0, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        val items = el.select(".sa-icon-list .sa-icon-text, .sa-icon-list > li")
        /**
         * The headline box sits at 68 and is 50 tall, so 70 leaves a 20pt gap before the list at
         * 138.
         */
        val startY = 68.0 + 70.0
        val itemH = 70.0
        val iconR = 18.0
        /**
         * Only five items fit. The fifth starts at 138 + 4 * 70 = 418 and its description ends at
         * 484, while a sixth item's description would end at 554, past the 540 slide height.
         */
        items.take(5).forEachIndexed { idx, item ->
            val y = startY + idx * itemH
            val icon = item.selectFirst(".sa-icon")?.text() ?: "*"
            // strong takes precedence over h3. The description falls back to the item's own text,
            // excluding text inside child elements.
            val strong = item.selectFirst("strong")?.text() ?: item.selectFirst("h3")?.text() ?: ""
            val desc = item.selectFirst("p")?.text() ?: item.ownText()

            // Icon circle
            addLabeledCircle(slide, PADDING, y + 4, iconR,
                fill = withThemeAlpha(theme, 40), label = icon,
                textColor = theme.accent, fontSize = 14.0)

            // Content
            val cx = PADDING + iconR * 2 + 14.0
            if (strong.isNotBlank()) {
                addTextBox(slide, strong, cx, y, CONTENT_WIDTH - iconR * 2 - 24.0, 30.0,
                    fontSize = 22.0, color = theme.text, bold = true)
            }
            if (desc.isNotBlank()) {
                addTextBox(slide, desc, cx, y + 30, CONTENT_WIDTH - iconR * 2 - 24.0, 36.0,
                    fontSize = 18.0, color = theme.textSecondary, lineSpacing = 130.0)
            }
        }
    }

    // --- Step List ---

    private fun renderStepList(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, PADDING, 68.0, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        val steps = el.select(".sa-step-list .sa-step, .sa-step-list > li")
        val startY = 68.0 + 70.0
        val stepH = 68.0
        val numR = 20.0

        // Vertical line
        if (steps.size > 1) {
            // The line starts at the first circle's centre and is (steps.size - 1) * stepH long. A
            // single step would give zero length, which is why it needs more than one step.
            fillRect(slide, PADDING + numR - 1.5, startY + numR, 2.0,
                (steps.size - 1) * stepH, withThemeAlpha(theme, 60))
        }

        steps.take(6).forEachIndexed { idx, step ->
            val y = startY + idx * stepH
            // Without an explicit .step-num, numbering is 1-based by position.
            val num = step.selectFirst(".step-num")?.text() ?: "${idx + 1}"
            val strong = step.selectFirst("strong")?.text() ?: step.selectFirst("h3")?.text() ?: ""
            val desc = step.selectFirst("p")?.text() ?: step.ownText()

            // Number circle
            addLabeledCircle(slide, PADDING, y, numR,
                fill = theme.accent, label = num, textColor = Color.WHITE, fontSize = 13.0)

            // Content
            val cx = PADDING + numR * 2 + 10.0
            if (strong.isNotBlank()) {
                addTextBox(slide, strong, cx, y - 2, CONTENT_WIDTH - numR * 2 - 20.0, 30.0,
                    fontSize = 22.0, color = theme.text, bold = true)
            }
            if (desc.isNotBlank()) {
                addTextBox(slide, desc, cx, y + 28, CONTENT_WIDTH - numR * 2 - 20.0, 36.0,
                    fontSize = 18.0, color = theme.textSecondary, lineSpacing = 130.0)
            }
        }
    }

    // --- Highlight ---

    private fun renderHighlight(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        val highlight = el.selectFirst(".sa-highlight-box .highlight-text")?.text()
            ?: el.selectFirst(".sa-highlight-box p")?.text()
            ?: el.selectFirst(".sa-highlight-box")?.text()
            ?: ""
        val bullets = el.select(".sa-bullet-list li, ul li")
        val bulletCount = bullets.size.coerceAtMost(6)

        // Longer highlight text gets a taller box and a smaller font
        val len = highlight.length
        // Example: 100 characters gives a 90pt box at 19pt, and 130 characters gives 110pt at
        // 17pt.
        val boxH = if (len > 120) 110.0 else if (len > 60) 90.0 else 76.0
        val highlightFont = if (len > 120) 17.0 else 19.0
        val headlineH = if (headline.isNotBlank()) 50.0 else 0.0
        val headlineGap = if (headline.isNotBlank()) 24.0 else 0.0
        val boxGap = if (highlight.isNotBlank()) 28.0 else 0.0

        // Center the content block vertically, keeping a minimum top margin
        var y = ((SLIDE_HEIGHT - (headlineH + headlineGap
            + (if (highlight.isNotBlank()) boxH else 0.0) + boxGap + bulletCount * 48.0)) / 2)
            .coerceAtLeast(58.0)

        if (headline.isNotBlank()) {
            addTextBox(slide, headline, PADDING, y, CONTENT_WIDTH, headlineH,
                fontSize = 32.0, color = theme.text, bold = true)
            y += headlineH + headlineGap
        }
        if (highlight.isNotBlank()) {
            addRoundRect(slide, PADDING, y, CONTENT_WIDTH, boxH,
                fill = withThemeAlpha(theme, 15), line = theme.border, arc = 12.0)
            fillRect(slide, PADDING, y + 8, 4.0, boxH - 16, theme.accent)
            addTextBox(slide, highlight, PADDING + 24.0, y + 16, CONTENT_WIDTH - 48.0, boxH - 32,
                fontSize = highlightFont, color = theme.text, bold = true, lineSpacing = 150.0)
            y += boxH + boxGap
        }
        if (bullets.isNotEmpty()) {
            // The list extends down to 30pt above the slide's bottom edge.
            val listH = SLIDE_HEIGHT - y - 30.0
            val box: XSLFTextBox = slide.createTextBox()
            box.anchor = Rectangle2D.Double(PADDING, y, CONTENT_WIDTH, listH)
            // The paragraph list is emptied so that the first bullet becomes the box's first
            // paragraph.
            box.clearText()
            box.wordWrap = true
            // This cap matches bulletCount above, so the centred layout is computed for the same
            // number of bullets that are drawn.
            bullets.take(6).forEachIndexed { idx, li ->
                addBulletParagraph(box, li, idx, 18.0, theme.textSecondary, theme.accent)
            }
        }
    }

    // --- Two Column ---

    private fun renderTwoColumn(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val variant = el.attr("data-variant")
        // A missing data-variant reads as an empty string and falls through to plain columns.
        when (variant) {
            "cards" -> renderTwoColumnCards(slide, el, theme)
            "media-left" -> renderMediaSlide(slide, el, theme, mediaLeft = true)
            "media-right" -> renderMediaSlide(slide, el, theme, mediaLeft = false)
            else -> renderColumns(slide, el, theme)
        }
    }

    private fun renderColumns(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, PADDING, 68.0, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        val cols = el.select(".column")
        val gap = 32.0
        // Example: (852 - 32) / 2 = 410pt per column.
        val colW = (CONTENT_WIDTH - gap) / 2
        val startY = 68.0 + 70.0
        // Example: 540 - 138 - 40 = 362pt of column height.
        val colH = SLIDE_HEIGHT - startY - 40

        // Vertical divider
        fillRect(slide, PADDING + colW + gap / 2 - 0.5, startY, 1.0, colH, theme.border)

        // A missing column yields an empty string, and its text box is still added.
        val left = cols.getOrNull(0)?.text() ?: ""
        val right = cols.getOrNull(1)?.text() ?: ""

        addTextBox(slide, left, PADDING, startY, colW, colH,
            fontSize = 20.0, color = theme.textSecondary, lineSpacing = 140.0)
        addTextBox(slide, right, PADDING + colW + gap, startY, colW, colH,
            fontSize = 20.0, color = theme.textSecondary, lineSpacing = 140.0)
    }

    private fun renderMediaSlide(slide: XSLFSlide, el: Element, theme: SlideTheme, mediaLeft: Boolean) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, PADDING, 68.0, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        val gap = 32.0
        // Example: media is 340.8pt wide and text is 852 - 340.8 - 32 = 479.2pt wide.
        val mediaW = CONTENT_WIDTH * 0.4
        val textW = CONTENT_WIDTH - mediaW - gap
        val startY = 68.0 + 70.0
        val areaH = SLIDE_HEIGHT - startY - 40

        val mediaX = if (mediaLeft) PADDING else PADDING + textW + gap
        val textX = if (mediaLeft) PADDING + mediaW + gap else PADDING

        // Media placeholder
        val placeholder = el.selectFirst(".sa-media-placeholder")
        val icon = placeholder?.selectFirst(".sa-icon")?.text() ?: ""
        // jsoup's attr returns an empty string for a missing attribute, never null. The final
        // fallback therefore only applies when there is no placeholder at all.
        val label = placeholder?.selectFirst("p")?.text() ?: placeholder?.attr("data-media-label") ?: ""

        addRoundRect(slide, mediaX, startY, mediaW, areaH,
            fill = theme.surface, line = theme.border)

        if (icon.isNotBlank()) {
            // The icon sits 30pt above the area's vertical middle, and the label 16pt below it.
            addTextBox(slide, icon, mediaX, startY + areaH / 2 - 30, mediaW, 40.0,
                fontSize = 32.0, color = theme.textSecondary, align = TextParagraph.TextAlign.CENTER)
        }
        if (label.isNotBlank()) {
            addTextBox(slide, label, mediaX + 8, startY + areaH / 2 + 16, mediaW - 16, 30.0,
                fontSize = 14.0, color = theme.textSecondary, align = TextParagraph.TextAlign.CENTER)
        }

        // Text column
        val textCol = el.selectFirst(".column-text")
            ?: el.select(".column").getOrNull(if (mediaLeft) 1 else 0)
        val text = textCol?.text() ?: ""
        addTextBox(slide, text, textX, startY, textW, areaH,
            fontSize = 20.0, color = theme.textSecondary, lineSpacing = 140.0)
    }

    private fun renderTwoColumnCards(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, PADDING, 68.0, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        val cols = el.select(".column")
        val gap = 24.0
        val colW = (CONTENT_WIDTH - gap) / 2
        val startY = 68.0 + 70.0
        val cardH = SLIDE_HEIGHT - startY - 40
        val cardPad = 20.0
        val accentStyle = cardStyleFor(el)

        // take(2) below keeps idx at 0 or 1, so indexing this two-entry list never goes out of
        // range.
        val accentColors = listOf(theme.accent, theme.accentAlt)

        cols.take(2).forEachIndexed { idx, col ->
            val x = PADDING + idx * (colW + gap)
            addStyledShape(slide, x, startY, colW, cardH, theme, accentStyle, idx)

            val strong = col.selectFirst("h3")?.text() ?: ""
            // Only child elements are collected, one line each. Text written directly inside the
            // column, outside any child, is not included.
            val desc = col.children().filter { it.tagName() != "h3" }
                .joinToString("\n") { it.text() }

            if (strong.isNotBlank()) {
                addTextBox(slide, strong, x + cardPad, startY + cardPad, colW - cardPad * 2, 40.0,
                    fontSize = 24.0, color = accentColors[idx], bold = true)
            }
            if (desc.isNotBlank()) {
                // The body starts 48pt below the title's top and takes the remaining card height
                // minus both paddings.
                addTextBox(slide, desc, x + cardPad, startY + cardPad + 48, colW - cardPad * 2, cardH - cardPad * 2 - 48,
                    fontSize = 18.0, color = theme.textSecondary, lineSpacing = 140.0)
            }
        }
    }

    // --- Body Text ---

    private fun renderBody(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val variant = el.attr("data-variant")
        // Either the variant or the mere presence of a .sa-big-number element selects the
        // big-number layout. Everything else renders as stats.
        val isBigNumber = variant == "big-number" || el.selectFirst(".sa-big-number") != null

        if (isBigNumber) {
            renderBigNumberSlide(slide, el, theme)
        } else {
            renderStatsSlide(slide, el, theme)
        }
    }

}
