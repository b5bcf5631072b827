package io.soltemex.governor.aia

import java.awt.Color
import java.awt.geom.Rectangle2D
import org.apache.poi.sl.usermodel.ShapeType
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

/**
 * Converts parsed slide HTML into shapes on an XSLFSlide. Positions are in points on a 960x540
 * slide, and content sits between x=54 and x=906.
 */
object AiaPptxConverter {

    // WHY: Accent decoration styles.
    internal enum class AccentStyle {
        TOP_STRIPE, LEFT_STRIPE, ACCENT_HEADER, BOTTOM_BAR
    }

    // WHY: Slide dimensions for 16:9 aspect ratio (960x540 at 72 DPI).
    private const val SLIDE_WIDTH = 960.0

    private const val padding = 48.0
    /**
     * Equals 960 - 2 * 54, so a box at x=54 with this width leaves a 54pt margin on each side. The
     * padding constant is a separate value.
     */
    private const val CONTENT_WIDTH = 852.0

    private fun renderTimeline(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: Horizontal timeline: a line across the slide with a centered dot per item,
        // the date above the line and title/description below it.
        val headline = element.selectFirst(".sa-headline, h2")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, 54.0, padding + 20, CONTENT_WIDTH, 50.0,
                fontSize = 32.0, color = theme.text, bold = true)
        }

        // WHY: Try .sa-timeline-item first. If empty, fall back to container
        // children that contain an h3.
        var items = element.select(".sa-timeline-item")
        // The fallback applies only when no .sa-timeline-item exists, and candidates without an h3
        // are discarded.
        if (items.isEmpty()) {
            val candidates = element.select(
                ".slide-content > div > div, .stat-grid > div, .timeline-items > div"
            )
            val withH3 = candidates.filter { it.selectFirst("h3") != null }
            if (withH3.isNotEmpty()) items = Elements(withH3)
        }
        // With no usable items, the slide is drawn as a bullet slide instead.
        if (items.isEmpty()) {
            renderBulletSlide(slide, element, theme)
            return
        }

        // Items beyond six are dropped by take(6) below, so count always matches the number of
        // drawn items.
        val count = items.size.coerceIn(1, 6)
        // WHY: Line at y=270 (50% of 540).
        // < 5 items: regular fonts. >= 5: compact layout (smaller fonts).
        val lineY = 270.0
        val maxPerItem = 220.0
        // Each item gets an equal share of the width, capped at 220pt. For example, 3 items give
        // 852/3 = 284, capped to 220, and 5 items give 170.4.
        val itemWidth = if (count > 1) (CONTENT_WIDTH / count).coerceAtMost(maxPerItem) else maxPerItem
        val halfItem = itemWidth / 2
        val fillWidth = CONTENT_WIDTH - halfItem * 2
        // Spreads the item centres so the first and last items touch the content edges. With 3
        // items, fillWidth = 632 and step = 316, so the centres are 164, 480 and 796.
        val step = if (count > 1) fillWidth / (count - 1) else 0.0

        // WHY: Draw horizontal line at y=270 spanning the content width
        addRoundRect(slide, 54.0, lineY, CONTENT_WIDTH, 3.0,
            theme.accent, theme.accentAlt)

        for ((i, item) in items.take(6).withIndex()) {
            // A single item is centred at 480, which is also the centre of the content area (54 +
            // 426).
            val cx = if (count == 1) SLIDE_WIDTH / 2 else 54.0 + halfItem + i * step

            // WHY: Center dot (theme.background border ring, 18pt diameter)
            val dotR = 9.0
            val dot = slide.createAutoShape()
            dot.shapeType = ShapeType.ELLIPSE
            // The +1.5 centres the dot on the 3pt line, which spans 270 to 273.
            dot.anchor = Rectangle2D.Double(cx - dotR, lineY - dotR + 1.5, dotR * 2, dotR * 2)
            dot.fillColor = theme.accent
            dot.lineColor = theme.background
            dot.lineWidth = 3.0

            val dateText = item.selectFirst(".timeline-date")?.text() ?: ""
            // Prefers an h3 inside .timeline-content, then any h3 in the item.
            val titleText = item.selectFirst(".timeline-content h3")?.text()
                ?: item.selectFirst("h3")?.text() ?: ""
            val descText = item.selectFirst(".timeline-content p")?.text()
                ?: item.selectFirst("p")?.text() ?: ""

            // WHY: Elements centered at cx. >= 5 items uses smaller fonts.
            val isCompact = count >= 5
            val dateFontSize = if (isCompact) 11.0 else 13.0
            val titleFontSize = if (isCompact) 12.0 else 14.0
            val descFontSize = if (isCompact) 10.0 else 12.0

            if (dateText.isNotBlank()) {
                addTextBox(slide, dateText, cx - halfItem, lineY - 50, itemWidth, 28.0,
                    fontSize = dateFontSize, color = theme.accent, bold = true,
                    align = TextParagraph.TextAlign.CENTER)
            }
            if (titleText.isNotBlank()) {
                addTextBox(slide, titleText, cx - halfItem, lineY + 20, itemWidth, 30.0,
                    fontSize = titleFontSize, color = theme.text, bold = true,
                    align = TextParagraph.TextAlign.CENTER)
            }
            if (descText.isNotBlank()) {
                addTextBox(slide, descText, cx - halfItem, lineY + 52, itemWidth, 100.0,
                    fontSize = descFontSize, color = theme.textSecondary,
                    align = TextParagraph.TextAlign.CENTER, lineSpacing = 125.0)
            }
        }
    }

    private fun renderClosing(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: Closing slide with vertically centered headline and subtitle,
        // accent bars at top and bottom and a footer line.

        val closingIsDark = hasBackgroundImage(element)

        // WHY: Dark background uses white text.
        val closingTextColor = if (closingIsDark) Color.WHITE else theme.text

        // WHY: Display-font class maps to the Palatino serif family.
        val useDisplayFont = element.selectFirst(".display-font") != null
        val headlineFontFamily = if (useDisplayFont) "Palatino Linotype" else "Malgun Gothic"

        // WHY: Top/bottom accent bars.
        addRoundRect(slide, 0.0, 0.0, SLIDE_WIDTH, 6.0,
            theme.accent, theme.accentAlt)
        // The bottom bar sits at y=534, flush with the slide's bottom edge.
        addRoundRect(slide, 0.0, 540.0 - 6.0, SLIDE_WIDTH, 6.0,
            theme.accent, theme.accentAlt)

        val headline = element.selectFirst("h2")?.text() ?: "Thank You"
        // The takeIf applies only to the <p> fallback, so .subtitle text is used even when it
        // equals the headline. A paragraph containing "Built with" is skipped, which matches the
        // footer text this slide adds.
        val subtitle = element.selectFirst(".subtitle")?.text()
            ?: element.selectFirst("p")?.text()
                ?.takeIf { it != headline && !it.contains("Built with") }
        val hasSubtitle = !subtitle.isNullOrBlank()

        // WHY: Vertically center headline + subtitle block in the 540pt slide.
        val headlineAreaH = 70.0
        val subtitleAreaH = if (hasSubtitle) 80.0 else 0.0
        val gap = if (hasSubtitle) 16.0 else 0.0
        val topDecorY = 15.0
        val totalH = topDecorY + headlineAreaH + gap + subtitleAreaH
        // With a subtitle, totalH = 15 + 70 + 16 + 80 = 181, so contentTop = 179.5. Without one,
        // totalH = 85 and contentTop = 227.5.
        val contentTop = (540.0 - totalH) / 2

        // WHY: Small decorative accent line above headline.
        addRoundRect(slide, (SLIDE_WIDTH - 80.0) / 2, contentTop, 80.0, 3.0,
            theme.accent, theme.accentAlt)

        val headlineTb = addTextBox(slide, headline, 54.0, contentTop + topDecorY,
            CONTENT_WIDTH, headlineAreaH, fontSize = 44.0,
            color = closingTextColor, bold = true,
            align = TextParagraph.TextAlign.CENTER)

        // WHY: Set font family on headline text run for serif rendering.
        val headlineRun = headlineTb.textParagraphs.firstOrNull()
            ?.textRuns?.firstOrNull()
        // Only the first run of the first paragraph gets the family. It has to be set after
        // addTextBox has created the run.
        headlineRun?.fontFamily = headlineFontFamily

        // WHY: Subtitle below headline with 1.5 line spacing.
        if (hasSubtitle) {
            // hasSubtitle guarantees subtitle is non-null here. x = 48 + 66 = 114 and width 732
            // leave 114pt on each side, which centres the box on the slide.
            addTextBox(slide, subtitle!!, padding + 66.0, contentTop + topDecorY + headlineAreaH + 8,
                732.0, subtitleAreaH,
                fontSize = 20.0,
                color = if (closingIsDark) Color(255, 255, 255, 200) else theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER,
                lineSpacing = 150.0)
        }

        // WHY: Footer text.
        addTextBox(slide, "Built with Example Studio",
            54.0, 540.0 - 36.0, CONTENT_WIDTH, 20.0,
            fontSize = 9.0, color = withAlpha(theme.textSecondary, 80),
            align = TextParagraph.TextAlign.CENTER)
    }

    private fun renderGallery(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: Gallery layout arranges up to 6 images in a grid of equal-sized cells.
        val headline = element.selectFirst("h2, .sa-headline")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, 54.0, 48.0, CONTENT_WIDTH, 36.0,
                fontSize = 24.0, color = theme.text, bold = true)
        }

        val images = element.select(".sa-gallery img, img")
        // With zero images, count is still 1, so rows = 1 and the loop draws nothing.
        val count = images.size.coerceIn(1, 6)
        // WHY: 1-2 images: 2 columns, otherwise 3 columns.
        val cols = when {
            count <= 2 -> 2
            else -> 3
        }
        // Ceiling division. For example, 5 images in 3 columns need 2 rows.
        val rows = (count + cols - 1) / cols
        val galleryTop = if (headline.isNotBlank()) 96.0 else 48.0
        val galleryBottom = 540.0 - 36
        val galleryH = galleryBottom - galleryTop
        val gap = 12.0
        // With 3 columns, cellW = (852 - 24) / 3 = 276. With a headline and 2 rows, galleryH = 408
        // and cellH = (408 - 12) / 2 = 198.
        val cellW = (CONTENT_WIDTH - (cols - 1) * gap) / cols
        val cellH = (galleryH - (rows - 1) * gap) / rows

        // The cell rect is drawn before the picture so the picture lies on top of it. A picture
        // that fails to load leaves only the rect.
        for ((i, img) in images.take(6).withIndex()) {
            val col = i % cols
            val row = i / cols
            val x = 54.0 + col * (cellW + gap)
            val y = galleryTop + row * (cellH + gap)

            // WHY: Background rect for the image cell
            addRoundRect(slide, x, y, cellW, cellH, theme.surface,
                withAlpha(theme.border, 60))

            // WHY: Embed actual image from data URI in HTML
            val src = img.attr("src")
            if (src.isNotBlank()) {
                try {
                    addDataUriPicture(slide, src, x, y, cellW, cellH)
                } catch (_: Exception) {
                    // WHY: Image load failure leaves the placeholder rect
                }
            }
        }
    }

    private fun renderHero(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: Hero layout — full-bleed background image with text overlay
        // over the bottom 45% of the slide.

        // WHY: Background image from CSS background-image: url(...)
        val heroStyle = element.selectFirst(".fullbleed-bg")?.attr("style")
        // Captures everything between "url(" and the first ")".
        val bgSrc = heroStyle?.let { style ->
            Regex("""url\(([^)]+)\)""").find(style)?.groupValues?.get(1)
        }
        if (bgSrc != null) {
            try {
                addBackgroundImage(slide.slideShow, slide, bgSrc)
            } catch (_: Exception) {
                // WHY: Hero background failure leaves transparent slide
            }
        }

        // WHY: Bottom 45% overlay: transparent fill, dark line color.
        val overlayH = 540.0 * 0.45
        // overlayH = 243, so the overlay spans y=297 to 540 and both text boxes below fall inside
        // it.
        addRoundRect(slide, 0.0, 540.0 - overlayH, SLIDE_WIDTH, overlayH,
            Color(0, 0, 0, 0), // WHY: transparent top
            Color(0, 0, 0, 170)) // WHY: bottom dark overlay

        // WHY: Hero text on bottom overlay (fullbleed-overlay content)
        val overlay = element.selectFirst(".fullbleed-overlay")
        val heroTitle = overlay?.selectFirst("h2")?.text()
            ?: element.selectFirst("h2")?.text() ?: ""
        // Unlike the title, the subtitle has no fallback outside the overlay.
        val heroSubtitle = overlay?.selectFirst("p")?.text() ?: ""
        val textColor = Color.WHITE // WHY: hero always white on overlay
        val subtextColor = Color(255, 255, 255, 210)

        if (heroTitle.isNotBlank()) {
            // 596.4 is 70% of CONTENT_WIDTH, which keeps the hero text to the left part of the
            // slide.
            addTextBox(slide, heroTitle, 54.0, 400.0, 596.4, 50.0,
                fontSize = 32.0, color = textColor, bold = true)
        }
        if (heroSubtitle.isNotBlank()) {
            addTextBox(slide, heroSubtitle, 54.0, 460.0, 596.4, 50.0,
                fontSize = 16.0, color = subtextColor,
                lineSpacing = 150.0)
        }
    }

    private fun renderSwot(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: SWOT layout — 2x2 grid of quadrants, each with a colored
        // top bar and bullet points.
        // Positions: top-left=strengths, top-right=weaknesses,
        //             bottom-left=opportunities, bottom-right=threats
        val headline = element.selectFirst("h2, .sa-headline")?.text() ?: "SWOT Analysis"
        // The headline is always drawn, defaulting to "SWOT Analysis".
        addTextBox(slide, headline, 54.0, 48.0, CONTENT_WIDTH, 32.0,
            fontSize = 22.0, color = theme.text, bold = true)

        // WHY: SWOT quadrant colors: emerald, coral, amber, accent
        val quadrantColors = arrayOf(
            Color(52, 211, 153),  // Strengths - emerald
            Color(248, 113, 113), // Weaknesses - coral
            Color(251, 191, 36),  // Opportunities - amber
            theme.accent,         // Threats - accent
        )

        val swotCells = element.select(".swot-cell")
        val topY = 96.0   // WHY: below headline
        val bottomY = 540.0 - 28
        val gridH = bottomY - topY
        // cellW = (852 - 16) / 2 = 418. gridH = 512 - 96 = 416, so cellH = (416 - 16) / 2 = 200.
        val cellW = (CONTENT_WIDTH - 16) / 2
        val cellH = (gridH - 16) / 2

        val labels = listOf("Strengths", "Weaknesses", "Opportunities", "Threats")

        // All four quadrants are drawn even when the HTML has fewer or no .swot-cell elements.
        for (i in 0 until 4) {
            val col = i % 2
            val row = i / 2
            val x = 54.0 + col * (cellW + 16)
            val y = topY + row * (cellH + 16)

            // cell background
            addRoundRect(slide, x, y, cellW, cellH, theme.surface, theme.surface)

            // colored top bar
            val barColor = quadrantColors[i]
            addRoundRect(slide, x, y, cellW, 4.0, barColor, barColor)

            // WHY: h3 label and li items from the HTML cells
            val cell = swotCells.getOrNull(i)
            // Cells are matched by position. A missing cell or h3 falls back to the default label,
            // and a missing cell gets no items.
            val label = cell?.selectFirst("h3")?.text() ?: labels[i]
            val lis = cell?.select("li")?.map { it.text() } ?: emptyList()

            // WHY: Label in quadrant color, bullet items below
            addTextBox(slide, label, x + 12, y + 12, cellW - 24, 22.0,
                fontSize = 14.0, color = barColor, bold = true)

            // WHY: Each item becomes a "- " prefixed line
            val bulletText = lis.joinToString("\n") { item ->
                "- ${item.trim().removePrefix("-").removePrefix(" ")}"
            }
            // Leading "-" and one space are stripped before re-adding "- ", so "- Growth" stays "-
            // Growth". With no items, the string is empty and no box is added.
            if (bulletText.isNotBlank()) {
                addTextBox(slide, bulletText, x + 12, y + 38, cellW - 24, cellH - 52,
                    fontSize = 11.0, color = theme.textSecondary,
                    lineSpacing = 140.0)
            }
        }
    }

    private fun renderDashboard(slide: XSLFSlide, element: Element, theme: SlideTheme) {
        // WHY: Dashboard = KPI row + two panels (chart-panel + insight-panel),
        // or a single body panel when those panels are missing.
        val headline = element.selectFirst("h2, .sa-headline")?.text() ?: ""
        if (headline.isNotBlank()) {
            addTextBox(slide, headline, 54.0, 40.0, CONTENT_WIDTH, 28.0,
                fontSize = 20.0, color = theme.text, bold = true)
        }

        // WHY: KPI row at top (matching .dashboard-kpi-row)
        val statBlocks = element.select(".sa-stat-block, .dashboard-kpi-row .sa-stat-block")
        // More than six stat blocks are capped to six. Zero skips the KPI row entirely.
        val statCount = statBlocks.size.coerceIn(0, 6)
        if (statCount > 0) {
            val kpiTop = 78.0
            // With 4 blocks, statW = (852 - 30) / 4 = 205.5.
            val statW = (CONTENT_WIDTH - (statCount - 1) * 10) / statCount // gap 10
            val statH = 72.0
            for ((i, sb) in statBlocks.take(6).withIndex()) {
                val x = 54.0 + i * (statW + 10)
                addRoundRect(slide, x, kpiTop, statW, statH, theme.surface, theme.surface)
                addRoundRect(slide, x, kpiTop, statW, 3.0,
                    theme.accent, theme.accentAlt)
                val value = sb.selectFirst(".stat-value, .sa-stat-value")?.text() ?: ""
                val label = sb.selectFirst(".stat-label, .sa-stat-label")?.text() ?: ""
                if (value.isNotBlank()) {
                    addTextBox(slide, value, x + 8, kpiTop + 12, statW - 16, 28.0,
                        fontSize = 22.0, color = theme.accent, bold = true,
                        align = TextParagraph.TextAlign.CENTER)
                }
                if (label.isNotBlank()) {
                    addTextBox(slide, label, x + 8, kpiTop + 44, statW - 16, 20.0,
                        fontSize = 10.0, color = theme.textSecondary,
                        align = TextParagraph.TextAlign.CENTER)
                }
            }
        }

        // WHY: Two-panel body below KPIs
        val bodyTop = 78.0 + 72.0 + 13.0  // kpi height + gap
        // bodyTop = 163 and bodyH = 349. The body stays at 163 even when no KPI row is drawn.
        val bodyH = 540.0 - bodyTop - 28
        val chartPanel = element.selectFirst(".chart-panel")
        val insightPanel = element.selectFirst(".insight-panel")

        if (chartPanel != null && insightPanel != null) {
            val chartW = CONTENT_WIDTH * 0.62
            // 62% + 35% leaves 3% of 852 = 25.56 as the gap, so 528.24 + 25.56 + 298.2 = 852.
            val insightW = CONTENT_WIDTH * 0.35

            addRoundRect(slide, 54.0, bodyTop, chartW, bodyH,
                theme.surface, theme.surface)
            // Panel text is cut to 200 characters to fit the fixed box.
            addTextBox(slide, chartPanel.text().take(200), 54.0 + 12, bodyTop + 12,
                chartW - 24, bodyH - 24,
                fontSize = 11.0, color = theme.textSecondary,
                lineSpacing = 150.0)

            val insightX = 54.0 + chartW + 25.56
            addRoundRect(slide, insightX, bodyTop, insightW, bodyH,
                theme.surface, theme.surface)
            addTextBox(slide, insightPanel.text().take(200), insightX + 12, bodyTop + 12,
                insightW - 24, bodyH - 24,
                fontSize = 11.0, color = theme.textSecondary,
                lineSpacing = 150.0)
        } else {
            // WHY: Single dashboard body panel when panels aren't available
            addRoundRect(slide, 54.0, bodyTop, CONTENT_WIDTH, bodyH,
                theme.surface, theme.surface)
            val bodyText = element.selectFirst(".dashboard-body, .slide-content")?.text() ?: ""
            if (bodyText.isNotBlank()) {
                // x = 48 + 22 = 70 and width 820 give a 16pt inset on both sides of the panel. The
                // text is cut to 400 characters.
                addTextBox(slide, bodyText.take(400), padding + 22, bodyTop + 12,
                    CONTENT_WIDTH - 32, bodyH - 24,
                    fontSize = 12.0, color = theme.textSecondary,
                    lineSpacing = 150.0)
            }
        }
    }
}
