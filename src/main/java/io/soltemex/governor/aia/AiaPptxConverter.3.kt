package io.soltemex.governor.aia

import java.awt.Color
import java.awt.geom.Rectangle2D
import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.sl.usermodel.VerticalAlignment
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.jsoup.nodes.Element

object AiaPptxConverter {

    private const val SLIDE_WIDTH = 960.0
    private const val SLIDE_HEIGHT = 540.0
    private const val margin = 54.0
    private const val padding = 48.0
    /**
     * Equals SLIDE_WIDTH minus margin on both sides: 960 - 2 * 54 = 852.
     */
    private const val CONTENT_WIDTH = 852.0

    enum class AccentStyle {
        TOP_STRIPE,
        LEFT_STRIPE,
        ACCENT_HEADER,
        BOTTOM_BAR
    }

    // === ELEMENT CONVERTERS ===

    private fun renderSlide(show: XMLSlideShow, el: Element, theme: SlideTheme, slideNumber: Int = 0, totalSlides: Int = 0) {
        val slide = show.createSlide()

        // Background image from data-bg, otherwise from an inline url(...) style
        val bgImage = el.attr("data-bg").takeIf { it.isNotBlank() }
            ?: Regex("url\\(([^)]+)\\)").find(el.attr("style"))?.groupValues?.get(1)
        // A solid theme background is set beneath the image, so the slide is not left bare if the
        // image does not cover it.
        if (bgImage != null) {
            setSolidBackground(slide, theme.background)
            addBackgroundImage(show, slide, bgImage)
        } else {
            applyBackdrop(slide, theme)
        }

        when {
            "so-title-slide" in el.classNames() -> renderCoverSlide(slide, el, theme)
            "so-section-divider" in el.classNames() -> renderSectionDivider(slide, el, theme)
            "so-content-slide" in el.classNames() -> renderContentSlide(slide, el, theme)
            "so-two-column-slide" in el.classNames() -> renderTwoColumnSlide(slide, el, theme)
            "so-data-slide" in el.classNames() -> renderDataSlide(slide, el, theme)
            "so-image-slide" in el.classNames() -> renderImageSlide(slide, el, theme)
            "so-quote-slide" in el.classNames() -> renderQuoteSlide(slide, el, theme)
            "so-comparison-slide" in el.classNames() -> renderComparisonSlide(slide, el, theme)
            "so-process-slide" in el.classNames() -> renderProcessSlide(slide, el, theme)
            "so-card-grid-slide" in el.classNames() -> renderCardGridSlide(slide, el, theme)
            "so-timeline-slide" in el.classNames() -> renderTimeline(slide, el, theme)
            "so-closing-slide" in el.classNames() -> renderClosing(slide, el, theme)
            "so-gallery-slide" in el.classNames() -> renderGallery(slide, el, theme)
            "so-fullbleed-slide" in el.classNames() -> renderHero(slide, el, theme)
            "so-swot-slide" in el.classNames() -> renderSwot(slide, el, theme)
            "so-dashboard-slide" in el.classNames() -> renderDashboard(slide, el, theme)
            "so-split-slide" in el.classNames() -> renderSplitSlide(slide, el, theme)
            else -> renderContentSlide(slide, el, theme)
        }

        // Speaker notes
        val notes = el.attr("data-notes").takeIf { it.isNotBlank() }
        if (notes != null) {
            // Any failure while writing notes is ignored. The slide is still rendered and
            // numbered.
            try {
                // Notes go into the first notes placeholder that has a text body. If there is
                // none, they are dropped.
                val notesBody = slide.notes.placeholders.firstOrNull { it.textBody != null }
                if (notesBody != null) {
                    notesBody.clearText()
                    notesBody.setText(notes)
                }
            } catch (e: Exception) {
                // Notes are optional; the slide stays usable without them
            }
        }

        // Page number
        if (slideNumber > 0) {
            // Drawn only when slideNumber > 0, so the default arguments produce no page number.
            // The box spans 880 to 940, which leaves a 20pt right edge.
            addTextBox(slide, "$slideNumber / $totalSlides", 880.0, 512.0, 60.0, 18.0, 9.0,
                withAlpha(theme.textSecondary, 100), align = TextParagraph.TextAlign.RIGHT)
        }
    }

    private fun renderCoverSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val variant = el.attr("data-variant")
        val hasTag = el.selectFirst(".sa-tag") != null

        // A .sa-tag element selects the branded cover even when no variant is given.
        if (variant == "branded" || hasTag) {
            renderBrandedCover(slide, el, theme)
        } else {
            renderTitleLayout(slide, el, theme)
        }
    }

    private fun renderTitleLayout(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val hasBg = hasBackgroundImage(el)
        val textColor = if (hasBg) Color.WHITE else theme.text
        val h1 = el.selectFirst("h1")
        val title = h1?.text() ?: el.selectFirst(".slide-content")?.text() ?: ""
        // The first <p> is used only when its text differs from the title, so the same line is not
        // shown twice.
        val subtitle = el.selectFirst(".subtitle")?.text() ?: el.selectFirst("p")?.text()?.takeIf { it != title }
        val isDisplay = el.selectFirst(".display-font") != null || el.selectFirst("h1.display-font") != null
        val hasSubtitle = !subtitle.isNullOrBlank()

        // Bottom accent bar
        addGradientRect(slide, 0.0, SLIDE_HEIGHT - 6, SLIDE_WIDTH, 6.0, theme.accent, theme.accentAlt)

        // Center content vertically
        val titleH = 80.0
        val subH = if (hasSubtitle) 70.0 else 0.0
        val totalH = titleH + (if (hasSubtitle) 20.0 + subH else 0.0)
        // Title only: (540 - 80) / 2 = 230. With a subtitle, totalH is 80 + 20 + 70 = 170, so
        // startY = 185.
        val startY = (SLIDE_HEIGHT - totalH) / 2

        val titleBox = addTextBox(slide, title, margin, startY, CONTENT_WIDTH, titleH, 44.0, textColor,
            bold = true, align = TextParagraph.TextAlign.CENTER, spacing = 120.0)
        if (isDisplay) {
            titleBox.textParagraphs.firstOrNull()?.textRuns?.firstOrNull()?.fontFamily = "Palatino Linotype"
        }

        if (hasSubtitle) {
            // hasSubtitle is true only when subtitle is non-null and not blank.
            addTextBox(slide, subtitle!!, margin + 60, startY + titleH + 12, CONTENT_WIDTH - 120, subH, 20.0,
                if (hasBg) Color(255, 255, 255, 200) else theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER, spacing = 150.0)
        }
    }

    private fun renderBrandedCover(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val hasBg = hasBackgroundImage(el)
        val textColor = if (hasBg) Color.WHITE else theme.text
        val tag = el.selectFirst(".sa-tag")?.text() ?: ""
        val title = el.selectFirst("h1")?.text() ?: el.selectFirst(".slide-content")?.text() ?: ""
        val subtitle = el.selectFirst(".subtitle")?.text() ?: el.selectFirst("p")?.text()?.takeIf { it != title }
        val isDisplay = el.selectFirst(".display-font") != null

        // Bottom accent bar
        addGradientRect(slide, 0.0, SLIDE_HEIGHT - 6, SLIDE_WIDTH, 6.0, theme.accent, theme.accentAlt)

        val y = 190.0

        // Tag badge
        if (tag.isNotBlank()) {
            // About 9pt per character plus 32pt of padding, kept between 80 and 300. "NEW" gives 3
            // * 9 + 32 = 59, which is raised to 80.
            val tagW = (tag.length * 9.0 + 32).coerceIn(80.0, 300.0)
            val tagX = (SLIDE_WIDTH - tagW) / 2
            // The badge shape is added before the text box of the same bounds, so the label is
            // drawn on top of it.
            addRoundRect(slide, tagX, y - 10, tagW, 30.0, theme.accent, theme.accent)
            val tagBox = addTextBox(slide, tag.uppercase(), tagX, y - 10, tagW, 30.0, 11.0, Color.WHITE,
                bold = true, align = TextParagraph.TextAlign.CENTER)
            tagBox.verticalAlignment = VerticalAlignment.MIDDLE
        }

        // Title
        val titleH = 140.0
        // Fixed layout: the title box spans 220 to 360 and the subtitle spans 360 to 430.
        val titleBox = addTextBox(slide, title, margin, y + 30, CONTENT_WIDTH, titleH, 48.0, textColor,
            bold = true, align = TextParagraph.TextAlign.CENTER, spacing = 120.0)
        if (isDisplay) {
            titleBox.textParagraphs.firstOrNull()?.textRuns?.firstOrNull()?.fontFamily = "Palatino Linotype"
        }

        // Subtitle
        if (subtitle != null && subtitle.isNotBlank()) {
            addTextBox(slide, subtitle, margin + 60, y + 170, CONTENT_WIDTH - 120, 70.0, 22.0,
                if (hasBg) Color(255, 255, 255, 200) else theme.textSecondary,
                align = TextParagraph.TextAlign.CENTER, spacing = 140.0)
        }
    }

    private fun renderSectionDivider(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val variant = el.attr("data-variant")
        if (variant == "numbered") {
            renderNumberedSection(slide, el, theme)
        } else {
            renderSectionLayout(slide, el, theme)
        }
    }

    private fun renderSectionLayout(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Surface background
        setSolidBackground(slide, theme.surface)

        // Gradient accent bar on left
        addGradientRect(slide, 0.0, 0.0, 8.0, SLIDE_HEIGHT, theme.accent, theme.accentAlt, 270.0)

        val sectionNum = el.selectFirst(".section-number")?.text() ?: ""
        // Without an h2, the first 80 characters of the whole element's text become the title.
        val title = el.selectFirst("h2")?.text() ?: el.text().take(80)
        val subtitle = el.selectFirst(".subtitle")?.text() ?: el.selectFirst("p.subtitle")?.text()
        val isDisplay = el.selectFirst(".display-font") != null

        // Centres the optional number (110), the title (60) and the optional subtitle (70). With
        // all three: (540 - 110 - 60 - 70) / 2 = 150.
        var y = (SLIDE_HEIGHT - (if (sectionNum.isNotBlank()) 110.0 else 0.0) -
                60.0 - (if (!subtitle.isNullOrBlank()) 70.0 else 0.0)) / 2

        if (sectionNum.isNotBlank()) {
            addTextBox(slide, sectionNum, margin, y, CONTENT_WIDTH, 110.0, 96.0,
                withThemeAlpha(theme, 70), bold = true, align = TextParagraph.TextAlign.CENTER)
            // Each step advances y by the height of the box just placed, matching the heights
            // summed above.
            y += 110
        }

        val titleBox = addTextBox(slide, title, margin + 20, y, CONTENT_WIDTH - 40, 60.0, 40.0,
            theme.accent, bold = true, align = TextParagraph.TextAlign.CENTER)
        // The section title font is always set explicitly, not only for display titles.
        val titleFont = if (isDisplay) "Palatino Linotype" else "Malgun Gothic"
        titleBox.textParagraphs.firstOrNull()?.textRuns?.firstOrNull()?.fontFamily = titleFont
        y += 60

        if (subtitle != null && subtitle.isNotBlank()) {
            addTextBox(slide, subtitle, margin + 60, y + 8, CONTENT_WIDTH - 120, 70.0, 18.0,
                theme.textSecondary, align = TextParagraph.TextAlign.CENTER, spacing = 150.0)
        }
    }

    private fun renderNumberedSection(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        // Numbered variant renders the same as the plain section layout
        renderSectionLayout(slide, el, theme)
    }

    private fun renderContentSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val variant = el.attr("data-variant")
        val hasHighlight = el.selectFirst(".sa-highlight-box") != null
        val hasIcons = el.selectFirst(".sa-icon-list") != null
        val hasSteps = el.selectFirst(".sa-step-list") != null

        when {
            // When several markers are present, the first match wins: highlight box, then icon
            // list, then steps.
            variant == "highlight-box" || hasHighlight -> renderHighlightBullets(slide, el, theme)
            variant == "icon-list" || hasIcons -> renderIconList(slide, el, theme)
            variant == "numbered-steps" || hasSteps -> renderStepList(slide, el, theme)
            else -> renderBulletSlide(slide, el, theme)
        }
    }

    private fun renderBulletSlide(slide: XSLFSlide, el: Element, theme: SlideTheme) {
        val headline = el.selectFirst(".sa-headline, h2")?.text() ?: ""
        val listItems = el.select(".sa-bullet-list li, ul li")

        val headerH = if (headline.isNotBlank()) 50.0 else 0.0
        val headerGap = if (headline.isNotBlank()) 20.0 else 0.0
        // Only the first 8 items are measured, matching the take(8) below.
        val bulletAreaH = listItems.size.coerceAtMost(8) * 46.0
        // Centres the header and bullets vertically. With a headline and 5 items: (540 - 50 - 20 -
        // 230) / 2 = 120. With no items, 120 is reserved for the fallback text block.
        var contentY = (SLIDE_HEIGHT - headerH - headerGap - bulletAreaH - (if (listItems.isEmpty()) 120.0 else 0.0)) / 2

        // With a headline and 8 items the centring gives (540 - 50 - 20 - 368) / 2 = 51, so the
        // top is clamped to 58.
        if (contentY < 58.0) contentY = 58.0

        if (headline.isNotBlank()) {
            addTextBox(slide, headline, margin, contentY, CONTENT_WIDTH, headerH, 32.0,
                theme.text, bold = true)
            contentY += headerH + headerGap
        }

        if (listItems.isNotEmpty()) {
            // The bullet box runs from contentY down to 30pt above the slide bottom, whatever the
            // item count.
            val bulletH = SLIDE_HEIGHT - contentY - 30.0
            val bulletBox = slide.createTextBox()
            bulletBox.anchor = Rectangle2D.Double(margin, contentY, CONTENT_WIDTH, bulletH)
            // The box is emptied so it holds only the bullet paragraphs added below.
            bulletBox.clearText()
            bulletBox.wordWrap = true

            listItems.take(8).forEachIndexed { i, item ->
                fillBulletParagraph(bulletBox, item, i, 18.0, theme.textSecondary, theme.accent)
            }
        } else {
            // Fallback: raw text
            val text = el.selectFirst(".slide-content")?.children()
                ?.filter { it.tagName() != "h2" && !it.hasClass("sa-headline") }
                ?.joinToString("\n\n") { it.text() }
                ?: el.text()
            if (text.isNotBlank()) {
                addTextBox(slide, text, margin, contentY, CONTENT_WIDTH, SLIDE_HEIGHT - contentY - 30,
                    18.0, theme.textSecondary, spacing = 150.0)
            }
        }
    }

}
