package io.soltemex.governor.aia

import java.awt.Color
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.jsoup.nodes.Element

/**
 * AIA PPTX Converter — HTML 슬라이드를 PPTX 파워포인트 편집 가능한 도형으로 변환
 *
 * 핵심 원칙:
 * - HTML에서 텍스트/위치/색상 추출 → 네이티브 PowerPoint 도형 생성
 * - 슬라이드 타입별 레이아웃 변환
 *
 * 출력: Apache POI 기반 .pptx (편집 가능 텍스트/도형)
 */
object AiaPptxConverter {

    // 슬라이드 너비 (pt)
    private const val SLIDE_WIDTH = 960.0

    val palettes: Map<String, SlideTheme>

    enum class AccentStyle {
        TOP_STRIPE,       // 카드 상단 컬러 라인
        LEFT_STRIPE,      // 카드 좌측 컬러 라인
        ACCENT_HEADER,    // 카드 상단 컬러 바
        BOTTOM_BAR,       // 카드 하단 컬러 바
    }

    // ═════════════════════════════════════════════════
    //  Stats — 수평 카드
    // ═════════════════════════════════════════════════

    private fun renderStatsSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        val headline = element.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, 54.0, 68.0, 852.0, 50.0, 32.0, theme.text, bold = true)
        }

        val stats = element.select(".sa-stat-block")

        val count = stats.size.coerceIn(1, 4)
        val gap = 20.0
        // Columns share the 852pt content width (960 minus two 54pt margins) less the 20pt gaps.
        // For 3 stats: (852 - 40) / 3 ≈ 270.7pt each. The count is coerced to at least 1, so no
        // stats never divides by zero; the loop then draws nothing.
        val cardW = (852.0 - gap * (count - 1)) / count
        val cardH = 200.0
        val startY = 160.0
        val style = cardStyleFor(element)

        // The first row holds at most 4 cards. Cards 5 to 8 go to the second row, and any beyond 8
        // are not drawn.
        stats.take(4).forEachIndexed { i, stat ->
            val cx = 54.0 + i * (cardW + gap)

            addStyledShape(slide, cx, startY, cardW, cardH, theme, style, i)

            val value = stat.selectFirst(".stat-value")?.text() ?: ""
            val label = stat.selectFirst(".stat-label")?.text() ?: ""
            val trend = stat.selectFirst(".stat-trend")?.text() ?: ""
            // Longer values get smaller type to fit the card: up to 6 chars is 36pt, 7 to 10 is
            // 28pt, more than 10 is 22pt.
            val valueSize = if (value.length > 10) 22.0 else if (value.length > 6) 28.0 else 36.0

            addTextBox(slide,
                text = value,
                x = cx + 12, y = startY + 24, width = cardW - 24, height = 80.0,
                fontSize = valueSize, color = theme.accent, bold = true,
                align = TextParagraph.TextAlign.CENTER
            )
            addTextBox(slide,
                text = label,
                x = cx + 12, y = startY + 112, width = cardW - 24, height = 50.0,
                fontSize = 15.0, color = theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER,
                lineSpacing = 120.0
            )

            if (trend.isNotBlank()) {
                // Green only when the text contains an up arrow or a plus sign anywhere; every
                // other trend, including unsigned text, is red.
                val tc = if (trend.contains("\u2191") || trend.contains("+")) Color(52, 211, 153) else Color(248, 113, 113)
                addTextBox(slide,
                    text = trend,
                    x = cx + 12, y = startY + 164, width = cardW - 24, height = 26.0,
                    fontSize = 12.0, color = tc, bold = true,
                    align = TextParagraph.TextAlign.CENTER
                )
            }
        }

        // 5+ stats — second row
        if (stats.size > 4) {
            // The second row recomputes its own column width, so 5 stats give one full-width card
            // under the first four. These cards show only value and label.
            val row2 = stats.drop(4).take(4)
            val c2 = row2.size.coerceIn(1, 4)
            val w2 = (852.0 - gap * (c2 - 1)) / c2
            // 160 + 200 + 20 puts the second row at y = 380.
            val y2 = startY + cardH + gap

            row2.forEachIndexed { i, stat ->
                val cx = 54.0 + i * (w2 + gap)
                addStyledShape(slide, cx, y2, w2, cardH, theme, style, i)

                val value = stat.selectFirst(".stat-value")?.text() ?: ""
                val label = stat.selectFirst(".stat-label")?.text() ?: ""
                val valueSize = if (value.length > 10) 22.0 else if (value.length > 6) 28.0 else 36.0

                addTextBox(slide,
                    text = value,
                    x = cx + 12, y = y2 + 24, width = w2 - 24, height = 80.0,
                    fontSize = valueSize, color = theme.accent, bold = true,
                    align = TextParagraph.TextAlign.CENTER
                )
                addTextBox(slide,
                    text = label,
                    x = cx + 12, y = y2 + 112, width = w2 - 24, height = 50.0,
                    fontSize = 15.0, color = theme.textSecondary,
                    align = TextParagraph.TextAlign.CENTER,
                    lineSpacing = 120.0
                )
            }
        }
    }

    // ═════════════════════════════════════════════════
    //  Big Number
    // ═════════════════════════════════════════════════

    private fun renderBigNumberSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        val headline = element.selectFirst(".sa-headline, h2")?.text() ?: ""
        val bn = element.selectFirst(".sa-big-number")
        // A value inside .sa-big-number is preferred; otherwise the first .stat-value anywhere on
        // the slide is used. Label and trend follow the same rule.
        val value = bn?.selectFirst(".stat-value")?.text() ?: element.selectFirst(".stat-value")?.text() ?: ""
        val label = bn?.selectFirst(".stat-label")?.text() ?: element.selectFirst(".stat-label")?.text() ?: ""
        val trend = bn?.selectFirst(".stat-trend")?.text() ?: element.selectFirst(".stat-trend")?.text() ?: ""
        // Falls back to a paragraph that is a direct child of .slide-content.
        val caption = element.selectFirst(".sa-caption")?.text() ?: element.selectFirst(".slide-content > p")?.text() ?: ""

        val hasHeadline = headline.isNotBlank()
        val hasTrend = trend.isNotBlank()
        val hasCaption = caption.isNotBlank()

        // 콘텐츠 총 높이로 수직 중앙 정렬
        val gap = 20.0
        val hNum = 120.0
        val hLabel = 36.0
        val hTrend = if (hasTrend) 30.0 else 0.0
        val hCap = if (hasCaption) 50.0 else 0.0
        val hHead = if (hasHeadline) 50.0 else 0.0
        val gapHead = if (hasHeadline) gap else 0.0
        val totalH = hHead + gapHead + hNum + hLabel + hTrend + hCap
        // Centers the block on the 540pt slide height. With every part present: 50 + 20 + 120 + 36
        // + 30 + 50 = 306, so the top is (540 - 306) / 2 = 117. The 58pt floor stops tall content
        // from starting above the top margin.
        val contentTop = ((540.0 - totalH) / 2).coerceAtLeast(58.0)

        var y = contentTop
        if (hasHeadline) {
            addTextBox(slide, headline, 54.0, y, 852.0, hHead, 32.0, theme.text, bold = true)
            y += hHead + gapHead
        }
        addTextBox(slide,
            text = value,
            x = 54.0, y = y, width = 852.0, height = hNum,
            fontSize = if (value.length > 8) 56.0 else 72.0,
            color = theme.accent, bold = true, align = TextParagraph.TextAlign.CENTER
        )
        // Advancing 10pt less than the number box height pulls the label up against the number.
        y += hNum - 10
        if (label.isNotBlank()) {
            addTextBox(slide,
                text = label,
                x = 154.0, y = y, width = 652.0, height = hLabel,
                fontSize = 18.0, color = theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER
            )
            y += hLabel
        }

        if (hasTrend) {
            val tc = if (trend.contains("\u2191") || trend.contains("+")) Color(52, 211, 153) else Color(248, 113, 113)
            addTextBox(slide,
                text = trend,
                x = 204.0, y = y, width = 552.0, height = hTrend,
                fontSize = 16.0, color = tc, bold = true,
                align = TextParagraph.TextAlign.CENTER
            )
            y += hTrend
        }
        if (hasCaption) {
            addTextBox(slide,
                text = caption,
                x = 134.0, y = y + 10, width = 692.0, height = 50.0,
                fontSize = 14.0, color = theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER, lineSpacing = 140.0
            )
        }
    }

    // ═════════════════════════════════════════════════
    //  Heading / Section Divider
    // ═════════════════════════════════════════════════

    private fun renderHeadingSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // A background image is treated as a dark backdrop, so the heading switches to white text.
        val onDark = hasBackgroundImage(element)
        val textColor = if (onDark) Color.WHITE else theme.text

        val heading = element.selectFirst("h2")?.text() ?: ""
        val caption = element.selectFirst(".sa-caption")?.text()

        if (heading.isNotBlank()) {
            addTextBox(slide,
                text = heading,
                x = 54.0, y = 350.0, width = 852.0, height = 80.0,
                fontSize = 36.0, color = textColor, bold = true,
                align = TextParagraph.TextAlign.CENTER
            )
        }
        if (!caption.isNullOrBlank()) {
            addTextBox(slide,
                text = caption,
                x = 134.0, y = 440.0, width = 692.0, height = 50.0,
                fontSize = 18.0, color = if (onDark) Color(255,255,255,200) else theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER
            )
        }
    }

    // ═════════════════════════════════════════════════
    //  Quote
    // ═════════════════════════════════════════════════

    private fun renderQuoteSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        val variant = element.attr("data-variant")
        // Only the exact value "testimonial" picks that layout. A missing attribute reads as ""
        // and gives the plain quote.
        if (variant == "testimonial") {
            renderTestimonialSlide(slide, element, theme)
        } else {
            renderPlainQuoteSlide(slide, element, theme)
        }
    }

    private fun renderPlainQuoteSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        setSolidBackground(slide, theme.surface)

        // 좌측 큰 따옴표
        addTextBox(slide, "\u201C",
            x = 94.0, y = 70.0, width = 100.0, height = 120.0,
            fontSize = 120.0, color = theme.accent, bold = true
        )

        // Quote text
        val quote = element.selectFirst("blockquote")?.text() ?: element.text()
        val source = element.selectFirst(".quote-source")?.text()

        addTextBox(slide,
            text = quote,
            x = 114.0, y = 150.0, width = 732.0, height = 200.0,
            fontSize = 28.0, color = theme.text, italic = true,
            align = TextParagraph.TextAlign.CENTER,
            lineSpacing = 150.0
        )

        // Decorative closing quote
        addTextBox(slide, "\u201D",
            x = 812.0, y = 300.0, width = 100.0, height = 120.0,
            fontSize = 120.0, color = theme.accent, bold = true
        )

        if (!source.isNullOrBlank()) {
            // The 80pt rule starts at 440, so it is centered on the 960pt slide width.
            fillRect(slide, 440.0, 400.0, 80.0, 2.0, theme.accent)
            addTextBox(slide,
                text = source,
                x = 154.0, y = 420.0, width = 652.0, height = 50.0,
                fontSize = 20.0, color = theme.accent,
                align = TextParagraph.TextAlign.CENTER, lineSpacing = 130.0
            )
        }
    }

    private fun renderTestimonialSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        setSolidBackground(slide, theme.surface)

        addTextBox(slide, "\u201C",
            x = 94.0, y = 70.0, width = 100.0, height = 120.0,
            fontSize = 120.0, color = theme.accent, bold = true
        )

        val quote = element.selectFirst("blockquote")?.text() ?: element.text()
        addTextBox(slide,
            text = quote,
            x = 114.0, y = 150.0, width = 732.0, height = 190.0,
            fontSize = 28.0, color = theme.text, italic = true,
            align = TextParagraph.TextAlign.CENTER, lineSpacing = 150.0
        )

        addTextBox(slide, "\u201D",
            x = 812.0, y = 285.0, width = 100.0, height = 120.0,
            fontSize = 120.0, color = theme.accent, bold = true
        )

        fillRect(slide, 440.0, 380.0, 80.0, 2.0, theme.accent)

        // Quote source — <strong>name</strong><span>role</span>
        val name = element.selectFirst(".quote-source strong")?.text() ?: ""
        // The role is the span text if present. Otherwise it is the source text with the name
        // stripped from the front. With no strong element the name is "", so the whole source text
        // becomes the role.
        val role = element.selectFirst(".quote-source span")?.text()
            ?: element.selectFirst(".quote-source")?.let { src ->
                src.text().removePrefix(name).trim()
            } ?: ""

        if (name.isNotBlank()) {
            addTextBox(slide,
                text = name,
                x = 154.0, y = 400.0, width = 652.0, height = 36.0,
                fontSize = 22.0, color = theme.accent, bold = true,
                align = TextParagraph.TextAlign.CENTER
            )
        }
        if (role.isNotBlank()) {
            addTextBox(slide,
                text = role,
                x = 154.0, y = 440.0, width = 652.0, height = 30.0,
                fontSize = 16.0, color = theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER
            )
        }
    }

    // ═════════════════════════════════════════════════
    //  Comparison (analytical/table) vs Cards (triple)
    // ═════════════════════════════════════════════════

    private fun renderComparisonSlide(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        val variant = element.attr("data-variant")
        val hasTable = element.selectFirst(".sa-comparison-table, .comparison-table, table") != null
        val cards = element.select(".comparison-card")

        // Order decides the layout. An explicit data-variant wins, then any table element, then
        // three or more cards go to the triple layout, and anything else falls back to the
        // two-card layout.
        when {
            variant == "triple" -> renderComparisonTriple(slide, element, theme)
            variant == "table" || hasTable -> renderComparisonTable(slide, element, theme)
            cards.isNotEmpty() && element.select(".comparison-card").size >= 3 -> renderComparisonTriple(slide, element, theme)
            cards.isNotEmpty() -> comparisonSlideDefault(slide, element, theme)
            hasTable -> renderComparisonTable(slide, element, theme)
            else -> comparisonSlideDefault(slide, element, theme)
        }
    }

    /** 기본 비교 (comparison-card 2컬럼) */
    private fun comparisonSlideDefault(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        val headline = element.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, 54.0, 68.0, 852.0, 50.0, 32.0, theme.text, bold = true)
        }

        val cards = element.select(".comparison-card")
        val cardW = 412.0
        // 540 - 138 - 40 = 362pt tall, leaving a 40pt bottom margin.
        val cardH = 540.0 - 138.0 - 40
        val cardY = 138.0
        val style = cardStyleFor(element)

        // VS divider between cards
        val vsX = 54.0 + cardW + 28.0 / 2 - 14.0
        addLabeledCircle(slide, vsX, cardY + cardH / 2 - 14, 14.0, theme.accent, "VS", Color.WHITE, 10.0)

        cards.getOrNull(0)?.let { card ->
            addStyledShape(slide, 54.0, cardY, cardW, cardH, theme, style, 0)
            val title = card.selectFirst("h3")?.text() ?: ""
            addTextBox(slide, title, 74.0, cardY + 20, cardW - 40, 40.0, 24.0, theme.accent, bold = true)
            // Only the direct children of the card are joined, one per line, and any child that is
            // an h3 is left out.
            val body = card.children().filter { it.tagName() != "h3" }.joinToString("\n") { it.text() }
            addTextBox(slide, body, 74.0, cardY + 72, cardW - 40, cardH - 92, 18.0, theme.textSecondary, lineSpacing = 140.0)
        }

        cards.getOrNull(1)?.let { card ->
            val cx = 54.0 + cardW + 28
            addStyledShape(slide, cx, cardY, cardW, cardH, theme, style, 1)
            val title = card.selectFirst("h3")?.text() ?: ""
            // The second card's title uses accentAlt to set it apart from the first card's accent.
            addTextBox(slide, title, cx + 20, cardY + 20, cardW - 40, 40.0, 24.0, theme.accentAlt, bold = true)
            val body = card.children().filter { it.tagName() != "h3" }.joinToString("\n") { it.text() }
            addTextBox(slide, body, cx + 20, cardY + 72, cardW - 40, cardH - 92, 18.0, theme.textSecondary, lineSpacing = 140.0)
        }
    }
}
