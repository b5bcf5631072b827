package io.soltemex.governor.aia

import java.awt.Color
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * AIA HTML → PPTX Converter
 *
 * AIA의 비주얼 레이아웃을 Apache POI 도형/텍스트로 재현.
 */
object AiaPptxConverter {

    // ==========================================================================
    // Slide Theme
    // ==========================================================================

    /**
     * Slide Theme - 색상 팔레트.
     *
     * 4-role color system:
     * - [accent]  Primary structural color
     *             (titleBar, tag, tableHeader, stepBadge, iconCircle, summaryFill).
     * - [accentAlt]  Complementary color for differentiation:
     *             card borders, column circles, bar chart 2nd bar, timeline odd items.
     * - [highlight]  Attention marker:
     *             stat value, callout border, checkmark, quote border.
     * - [surface]  Background fill for containers: statBlock fill, card fill.
     */
    data class SlideTheme(
        val name: String,
        val background: Color,
        val text: Color,
        val textSecondary: Color,
        val accent: Color,
        val accentAlt: Color,
        val highlight: Color,
        val surface: Color
    )

    /** 카드/단계 배경 장식 스타일. */
    enum class CardStyle {
        TOP_STRIPE,
        LEFT_STRIPE,
        ACCENT_HEADER,
        BOTTOM_BAR
    }

    private val palettes: Map<String, SlideTheme>

    private const val SLIDE_WIDTH = 960.0
    /**
     * Canvas size in POI points, a 16:9 slide.
     */
    private const val SLIDE_HEIGHT = 540.0
    private const val LAYOUT_UNIT = 48.0

    /** "#3178C6" / "3178C6" → Color */
    private fun hexToColor(hex: String): Color {
        // Accepts the hex with or without a leading '#'. For example, "3178C6" becomes 0x3178C6,
        // an opaque color. Input that is not hex, or an eight-digit value that overflows Int,
        // throws NumberFormatException.
        val clean = hex.removePrefix("#")
        return Color(clean.toInt(16))
    }

    init {
        palettes = mapOf(
            "minimal-dark" to SlideTheme(
                name = "minimal-dark",
                background = Color(0x11, 0x11, 0x11),
                text = Color(0xFA, 0xFA, 0xFA),
                textSecondary = Color(0xA0, 0xA0, 0xA0),
                accent = Color(0x4F, 0xC3, 0xF7),
                accentAlt = Color(0xB3, 0x9D, 0xDB),
                highlight = Color(0xFF, 0xB7, 0x4D),
                surface = Color(0x22, 0x22, 0x22)
            ),
            "swiss" to SlideTheme(
                name = "swiss",
                background = Color(0xF2, 0xF0, 0xE6),
                text = Color(0x1A, 0x1A, 0x1A),
                textSecondary = Color(0x66, 0x66, 0x66),
                accent = Color(0x1A, 0x1A, 0x1A),
                accentAlt = Color(0x78, 0x7C, 0x64),
                highlight = Color(0xD1, 0x55, 0x39),
                surface = Color(0xE5, 0xE3, 0xD9)
            ),
            "blueprint" to SlideTheme(
                name = "blueprint",
                background = Color(0x0B, 0x1E, 0x36),
                text = Color(0xE6, 0xE6, 0xE6),
                textSecondary = Color(0x8A, 0x9B, 0xB5),
                accent = Color(0x5D, 0xA9, 0xE9),
                accentAlt = Color(0x7E, 0xC0, 0xEE),
                highlight = Color(0xFF, 0xD1, 0x66),
                surface = Color(0x12, 0x33, 0x5A)
            ),
            "glassmorphism" to SlideTheme(
                name = "glassmorphism",
                background = Color(0x1A, 0x11, 0x66),
                text = Color(0xFF, 0xFF, 0xFF),
                textSecondary = Color(0xB0, 0xB0, 0xFF),
                accent = Color(0x78, 0x50, 0xF0),
                accentAlt = Color(0x50, 0xDB, 0xC8),
                highlight = Color(0xFF, 0xB4, 0x14),
                surface = Color(0x26, 0x1A, 0x6E)
            ),
            "enterprise-blue-white" to SlideTheme(
                name = "enterprise-blue-white",
                background = Color.WHITE,
                text = Color(0x1F, 0x29, 0x37),
                textSecondary = Color(0x4B, 0x55, 0x63),
                accent = Color(0x25, 0x63, 0xEB),
                accentAlt = Color(0x16, 0xA3, 0x4A),
                highlight = Color(0xEA, 0x58, 0x0C),
                surface = Color(0xF1, 0xF5, 0xF9)
            ),
            "enterprise-green-white" to SlideTheme(
                name = "enterprise-green-white",
                background = Color.WHITE,
                text = Color(0x1F, 0x29, 0x37),
                textSecondary = Color(0x4B, 0x55, 0x63),
                accent = Color(0x16, 0xA3, 0x4A),
                accentAlt = Color(0x25, 0x63, 0xEB),
                highlight = Color(0xCA, 0x8A, 0x04),
                surface = Color(0xF1, 0xF5, 0xF9)
            ),
            "executive-mono" to SlideTheme(
                name = "executive-mono",
                background = Color.WHITE,
                text = Color(0x18, 0x18, 0x1B),
                textSecondary = Color(0x52, 0x52, 0x5B),
                accent = Color(0x18, 0x18, 0x1B),
                accentAlt = Color(0x52, 0x52, 0x5B),
                highlight = Color(0xDC, 0x26, 0x26),
                surface = Color(0xF4, 0xF4, 0xF5)
            ),
            "startup-mint" to SlideTheme(
                name = "startup-mint",
                background = Color.WHITE,
                text = Color(0x13, 0x18, 0x2E),
                textSecondary = Color(0x3D, 0x44, 0x5C),
                accent = Color(0x0D, 0x94, 0x88),
                accentAlt = Color(0x14, 0xB8, 0xA6),
                highlight = Color(0xE1, 0x1D, 0x48),
                surface = Color(0xE6, 0xF7, 0xF5)
            ),
            "warm-neutral" to SlideTheme(
                name = "warm-neutral",
                background = Color(0xFF, 0xFB, 0xF7),
                text = Color(0x1C, 0x19, 0x17),
                textSecondary = Color(0x57, 0x53, 0x4E),
                accent = Color(0xEA, 0x58, 0x0C),
                accentAlt = Color(0xD9, 0x77, 0x06),
                highlight = Color(0xDC, 0x26, 0x26),
                surface = Color(0xF5, 0xF0, 0xE8)
            ),
            "dark-gold" to SlideTheme(
                name = "dark-gold",
                background = Color(0x0A, 0x0A, 0x0A),
                text = Color(0xF5, 0xF5, 0xF5),
                textSecondary = Color(0x99, 0x99, 0x99),
                accent = Color(0xC9, 0x91, 0x0C),
                accentAlt = Color(0x7C, 0x3A, 0xED),
                highlight = Color(0xF5, 0x9E, 0x0B),
                surface = Color(0x1A, 0x1A, 0x1A)
            )
        )
    }

    /**
     * Order follows the insertion order of mapOf in init.
     */
    fun getSlideThemeNames(): List<String> = palettes.keys.toList()

    fun getSlideTheme(name: String): SlideTheme? = palettes[name]

    fun resolveSlideTheme(deckSpec: DeckSpec): SlideTheme {
        return deckSpec.theme
            ?.let { palettes[it] }
            ?: palettes["minimal-dark"]!!
    }

    fun resolveSlideThemeFromHtml(html: String): SlideTheme? {
        val doc = Jsoup.parse(html)
        // Jsoup returns "" for an absent attribute, so a missing data-theme ends up null through
        // the map lookup, as does an unknown name. Unlike resolveSlideTheme, there is no fallback
        // here.
        val theme = doc.selectFirst(".sa-slide")?.attr("data-theme")
        return if (theme != null) palettes[theme] else null
    }

    private fun renderComparisonSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Headline
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, padding, 68.0, SLIDE_WIDTH - padding * 2, 50.0, 32.0, theme.text, true, false)
        }

        // 3 comparison cards side by side
        val cards = el.select(".comparison-card")
        val gap = 16.0
        val totalWidth = SLIDE_WIDTH - padding * 2
        // Two 16-wide gaps separate three cards. The card height is 540 - 138 - 40 = 362.
        val cardWidth = (totalWidth - gap * 2) / 3
        val cardTop = 138.0
        val cardHeight = SLIDE_HEIGHT - cardTop - 40

        val style = cardStyleFor(el)

        // Cards beyond the third are not drawn. With fewer cards, widths stay at one third and the
        // right side is left empty.
        cards.take(3).forEachIndexed { i, card ->
            val x = padding + i * (cardWidth + gap)

            // Card background — styled decoration
            addStyledShape(slide, x, cardTop, cardWidth, cardHeight, theme, style, i)

            // Card title
            val title = card.selectFirst("h3")?.text() ?: ""
            // Titles alternate accent and accentAlt by card index.
            val titleColor = if (i % 2 == 0) theme.accent else theme.accentAlt
            addTextBox(slide, title, x + 16, cardTop + 18, cardWidth - 32, 40.0, 22.0, titleColor, true, false)

            // Card items
            val items = card.children().filter { it.tagName() != "h3" }
            // Only direct children other than h3 become lines, one per child, joined with
            // newlines.
            val itemText = items.joinToString("\n") { it.text() }
            addTextBox(slide, itemText, x + 16, cardTop + 64, cardWidth - 32, cardHeight - 84, 17.0, theme.textSecondary, false, false, lineSpacing = 135.0)
        }
    }

    // ==========================================================================
    // Table / Process Slides — 표와 프로세스 단계 전용 디자인 언어
    // ==========================================================================

    /**
     * 비교 표 슬라이드 — AIA .sa-comparison-table을 PPTX 사각형과 텍스트 상자로 재현.
     * 헤더행은 accent 채우기 + 흰 글씨, 본문행은 줄무늬 배경.
     */
    private fun renderTableSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Headline
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""

        // Tries the specific classes before any table. If none is found, the slide is rendered as
        // bullets.
        val tbl = el.selectFirst(".sa-comparison-table")
            ?: el.selectFirst(".comparison-table")
            ?: el.selectFirst("table")
        if (tbl == null) {
            renderBulletSlide(slide, el, theme)
            return
        }

        val headers = tbl.select("thead th").map { it.text() }
        // At most 8 body rows are drawn, so the table fits the slide height.
        val bodyRows = tbl.select("tbody tr").take(8)
        // Clamped to 1 so colWidth never divides by zero when thead has no th cells. In that case
        // each row shows only its first td.
        val colCount = headers.size.coerceAtLeast(1)

        // Scale to fill canvas: total height from headline to bottom, center vertically
        val contentWidth = SLIDE_WIDTH - padding * 2
        val headerHeight = 40.0
        val headlineHeight = 50.0
        val headlineGap = if (headline.isNotBlank()) 54.0 else 0.0
        // Rows reuse headerHeight, so each row is 40 tall. A headline plus 8 rows gives 54 + 40 *
        // 9 = 414, so topY = (540 - 414) / 2 = 63. With no headline and 2 rows it gives 120, so
        // topY = 210.
        val totalHeight = headlineGap + headerHeight * (1 + bodyRows.size)
        // If total exceeds available space, left-top. Otherwise center vertically.
        val topY = ((SLIDE_HEIGHT - totalHeight) / 2).coerceAtLeast(58.0)

        // Headline
        var tableTop = topY
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, padding, tableTop, contentWidth, headlineHeight, 32.0, theme.text, true, false)
            tableTop += headlineGap
        }
        val colWidth = contentWidth / colCount

        // Header row: accent fill bar with white text
        fillRect(slide, padding, tableTop, contentWidth, headerHeight, theme.accent)
        headers.forEachIndexed { i, h ->
            addTextBox(slide, h, padding + i * colWidth + 12, tableTop + 8, colWidth - 24, headerHeight - 16, 15.0, Color.WHITE, true, false)
        }

        // Body rows: zebra stripe
        bodyRows.forEachIndexed { rowIdx, tr ->
            val y = tableTop + headerHeight + rowIdx * headerHeight
            // Even rows use surface. Odd rows use surface blended with background at 0.5, giving
            // the stripe.
            val rowFill = if (rowIdx % 2 == 0)
                theme.surface
            else
                blendColor(theme.surface, theme.background, 0.5)
            fillRect(slide, padding, y, contentWidth, headerHeight, rowFill)

            // Cells beyond the header count are dropped. Short rows leave trailing columns blank.
            tr.select("td").take(colCount).forEachIndexed { i, td ->
                addTextBox(slide, td.text(), padding + i * colWidth + 12, y + 8, colWidth - 24, headerHeight - 16, 14.0, theme.textSecondary, false, false)
            }
        }
    }

    /**
     * 프로세스/단계 슬라이드 — AIA .sa-process 플로우를 PPTX로 재현.
     * 번호가 매겨진 원형 배지 + 연결 화살표 + 최대 5개 단계.
     */
    private fun renderProcessSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Headline
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, padding, 68.0, SLIDE_WIDTH - padding * 2, 50.0, 32.0, theme.text, true, false)
        }

        // Process stages — multiple selectors for variant compatibility
        // 1) .sa-process-step
        // 2) .sa-step
        // 3) .sa-bullet-list li, ul li, ol li (rendered as a numbered step list)
        // 4) stat blocks, step or card elements treated as steps
        var steps = el.select(".sa-process-step")
        // Selector priority: .sa-process-step, then .sa-step, then list items, then stat/step/card
        // elements.
        if (steps.isEmpty()) steps = el.select(".sa-step")
        if (steps.isEmpty()) {
            // List items take a separate renderer and return early, so stat-block or card matches
            // below are never considered when any li exists.
            val listItems = el.select(".sa-bullet-list li, ul li, ol li")
            if (listItems.isNotEmpty()) {
                // Render bullet list items as process steps
                renderProcessStepList(slide, el, theme, listItems)
                return
            }
            // Fallback: stat blocks or any step/card elements
            val statBlocks = el.select(".sa-stat-block, .stat-block, [class*=step], [class*=card]")
            if (statBlocks.isNotEmpty()) {
                steps = statBlocks
            }
        }
        if (steps.isEmpty()) {
            renderBulletSlide(slide, el, theme)
            return
        }

        // 5-step support: reduce font size at ≥5 steps
        val stepCount = steps.size.coerceIn(1, 5)
        val contentWidth = SLIDE_WIDTH - padding * 2
        val stepGap = 40.0
        val stepWidth = (contentWidth - stepGap * (stepCount - 1)) / stepCount
        val stepTop = 138.0
        val stepHeight = SLIDE_HEIGHT - stepTop - 50
        val style = cardStyleFor(el)

        val is5Plus = stepCount >= 5

        steps.take(5).forEachIndexed { i, step ->
            val x = padding + i * (stepWidth + stepGap)

            // Step background — styled decoration
            addStyledShape(slide, x, stepTop, stepWidth, stepHeight, theme, style, i)

            // Big number badge — circle with number
            val stepNum = step.selectFirst(".step-badge")?.text() ?: "${i + 1}"
            addLabeledCircle(slide, x + stepWidth / 2 - 18, stepTop + 14, 18.0, theme.accent, stepNum, Color.WHITE, 14.0)

            // Step label
            val label = step.selectFirst("h3")?.text()
                ?: step.selectFirst("strong")?.text()
                ?: ""
            // Step description — support <p>, text-only, or own-text
            val desc = step.selectFirst("p")?.text()
                ?: step.ownText().takeIf { it.isNotBlank() }
                ?: step.text().removePrefix(label).trim()

            // Fonts shrink at 5 steps because each column is narrower.
            val labelSize = if (is5Plus) 14.0 else 18.0
            val descSize = if (is5Plus) 11.0 else 14.0

            if (label.isNotBlank()) {
                addTextBox(slide, label, x + 10, stepTop + 58, stepWidth - 20, 40.0, labelSize, theme.text, true, false, TextParagraph.TextAlign.CENTER)
            }
            if (desc.isNotBlank()) {
                addTextBox(slide, desc, x + 10, stepTop + 100, stepWidth - 20, stepHeight - 116, descSize, theme.textSecondary, false, false, TextParagraph.TextAlign.CENTER, lineSpacing = 130.0)
            }

            // Arrow between steps (except last)
            if (i < stepCount - 1) {
                addTextBox(slide, "→", x + stepWidth + 4, stepTop + stepHeight / 2 - 14, stepGap - 8, 28.0, 24.0, theme.accent, true, false, TextParagraph.TextAlign.CENTER)
            }
        }
    }

    /**
     * Render process steps from a bullet list (<li> elements).
     * Used when the slide has list items instead of a .sa-process-step structure.
     */
    private fun renderProcessStepList(slide: XSLFSlide, el: Element, theme: SlideTheme, items: Elements) {
        // Same geometry as the process slide, so both step layouts line up. Items beyond 5 are
        // dropped.
        val stepCount = items.size.coerceIn(1, 5)
        val contentWidth = SLIDE_WIDTH - padding * 2
        val stepGap = 40.0
        val stepWidth = (contentWidth - stepGap * (stepCount - 1)) / stepCount
        val stepTop = 138.0
        val stepHeight = SLIDE_HEIGHT - stepTop - 50
        val style = cardStyleFor(el)
        val is5Plus = stepCount >= 5

        items.take(5).forEachIndexed { i, li ->
            val x = padding + i * (stepWidth + stepGap)

            // Step background
            addStyledShape(slide, x, stepTop, stepWidth, stepHeight, theme, style, i)

            // Number circle
            addLabeledCircle(slide, x + stepWidth / 2 - 18, stepTop + 14, 18.0, theme.accent, "${i + 1}", Color.WHITE, 14.0)

            // Parse "<strong>Label</strong>: description" pattern
            val strong = li.selectFirst("strong")?.text() ?: ""
            val fullText = li.text()
            // Turns a whitespace-only strong text into "", so such items fall through to the
            // full-text description.
            val label = strong.ifBlank { "" }
            val desc = if (label.isNotBlank()) {
                // Strips the label, then one ':', then one space. For example,
                // "<strong>Plan</strong>: scope it" has text "Plan: scope it", which becomes
                // "scope it". If the strong text is not at the start, the prefixes do not match
                // and the full text, label included, becomes the description.
                fullText.removePrefix(label).removePrefix(":").removePrefix(" ").trim()
            } else {
                fullText
            }

            val labelSize = if (is5Plus) 14.0 else 18.0
            // The description size at fewer than 5 steps is 13 here, versus 14 in
            // renderProcessSlide.
            val descSize = if (is5Plus) 11.0 else 13.0

            if (label.isNotBlank()) {
                addTextBox(slide, label, x + 10, stepTop + 58, stepWidth - 20, 40.0, labelSize, theme.text, true, false, TextParagraph.TextAlign.CENTER)
            }
            if (desc.isNotBlank()) {
                addTextBox(slide, desc, x + 10, stepTop + 100, stepWidth - 20, stepHeight - 116, descSize, theme.textSecondary, false, false, TextParagraph.TextAlign.CENTER, lineSpacing = 130.0)
            }

            // Arrow between steps
            if (i < stepCount - 1) {
                addTextBox(slide, "→", x + stepWidth + 4, stepTop + stepHeight / 2 - 14, stepGap - 8, 28.0, 24.0, theme.accent, true, false, TextParagraph.TextAlign.CENTER)
            }
        }
    }

    // ==========================================================================
    // Grid Slide — icon-card 스타일 그리드
    // ==========================================================================

    private fun renderGridSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Headline
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, padding, 68.0, SLIDE_WIDTH - padding * 2, 50.0, 32.0, theme.text, true, false)
        }

        // Grid cards — multiple selectors for variant compatibility
        var cards = el.select(".sa-grid-card")
        // Selector priority runs from grid cards to stat blocks to generic cards, then to divs
        // that contain an h3.
        if (cards.isEmpty()) cards = el.select(".sa-stat-block")
        if (cards.isEmpty()) cards = el.select(".grid-card, .card")
        if (cards.isEmpty()) {
            // Fallback: direct div children with headings
            val directChildren = el.select(".slide-content > div > div, .slide-content > div").toList()
                .filter { it.selectFirst("h3") != null }
            // Wraps the filtered list back into Elements so the code below handles every source
            // the same way.
            if (directChildren.isNotEmpty()) cards = org.jsoup.select.Elements(directChildren)
        }
        if (cards.isEmpty()) { renderBulletSlide(slide, el, theme); return }

        val (rows, cols) = paginate(cards.size)
        val gap = 20.0
        val contentWidth = SLIDE_WIDTH - padding * 2
        val cardWidth = (contentWidth - gap * (cols - 1)) / cols
        val gridTop = 133.0 // 68 + 50(headline) + 15(spacer)
        // For rows = 2 this gives (540 - 133 - 40 - 20) / 2 = 173.5 per card.
        val cardHeight = (SLIDE_HEIGHT - gridTop - 40 - gap * (rows - 1)) / rows
        // Compact mode: rows≥2 → smaller icon/heading/body
        val isCompact = rows >= 2
        val style = cardStyleFor(el)

        // Cards beyond rows * cols from paginate are not drawn.
        cards.take(rows * cols).forEachIndexed { i, card ->
            val col = i % cols
            val row = i / cols
            val x = padding + col * (cardWidth + gap)
            val y = gridTop + row * (cardHeight + gap)

            // Card background — styled decoration
            addStyledShape(slide, x, y, cardWidth, cardHeight, theme, style, i)

            // Icon circle + emoji — compact: smaller
            val icon = card.selectFirst(".sa-icon")?.text() ?: ""
            val heading = card.selectFirst("h3")?.text() ?: ""
            val body = card.selectFirst("p")?.text() ?: ""

            val iconSize = if (isCompact) 14.0 else 18.0
            val headingSize = if (isCompact) 14.0 else 16.0
            val bodySize = if (isCompact) 11.0 else 13.0

            var curY = y + 10
            if (icon.isNotBlank()) {
                // iconR is used as both width and height of the rounded square: 18 * 2.4 = 43.2,
                // or 33.6 in compact mode.
                val iconR = iconSize * 2.4
                val iconX = x + cardWidth / 2 - iconR / 2
                // The icon fill alternates between the theme fill and accentAlt, both at alpha 30,
                // by card index.
                val circleFill = if (i % 2 == 0) withThemeAlpha(theme, 30) else withAlpha(theme.accentAlt, 30)
                addRoundRect(slide, iconX, curY, iconR, iconR, circleFill, circleFill, 10.0)
                addTextBox(slide, icon, iconX, curY + 2, iconR, iconR - 4, iconSize - 2, theme.accent, false, false, TextParagraph.TextAlign.CENTER)
                // Advances past the icon plus an 8-point spacer, so the heading starts below it.
                // When there is no icon, the heading starts 10 below the card top.
                curY += iconR + 8
            }

            // Heading
            if (heading.isNotBlank()) {
                addTextBox(slide, heading, x + 12, curY, cardWidth - 24, 30.0, headingSize, theme.text, true, false, TextParagraph.TextAlign.CENTER)
                curY += 32
            }

            // Body
            if (body.isNotBlank()) {
                // The body takes whatever card height remains below curY, keeping a 12-point
                // bottom margin.
                addTextBox(slide, body, x + 12, curY, cardWidth - 24, cardHeight - (curY - y) - 12, bodySize, theme.textSecondary, false, false, TextParagraph.TextAlign.CENTER, lineSpacing = 130.0)
            }
        }
    }
}
