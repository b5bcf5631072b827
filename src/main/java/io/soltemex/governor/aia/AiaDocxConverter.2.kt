package io.soltemex.governor.aia

import java.io.ByteArrayOutputStream
import org.apache.poi.xwpf.usermodel.BreakType
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFRun
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.slf4j.LoggerFactory

/**
 * HTML → DOCX 컨버터
 *
 * 페이지 구분: 섹션 간 page-break
 */
object AiaDocxConverter {

    private val log = LoggerFactory.getLogger(AiaDocxConverter::class.java)

    private const val FONT = "맑은 고딕"

    // ── 팔레트 ───────────────────────────────────────────────
    class ThemePalette(
        val bgDark: String,       // 카드 배경
        val accent: String,       // 강조색
        val accentAlt: String,    // 보조 강조
        val warning: String,      // 경고색
        val danger: String,       // 위험색
        val textPrimary: String,  // 본문 텍스트
        val textSecondary: String // 라벨/보조 텍스트
    )

    // ── 공개 API ────────────────────────────────────────────
    fun convert(html: String): ByteArray {
        log.info("v4 컨버팅 시작 — 모바일 워드 대응")
        val doc = Jsoup.parse(html)
        /**
         * sectionCount lives on the object, so it is reset on every call; otherwise the first
         * section of a later document would also get a leading page break.
         */
        sectionCount = 0

        val palette = extractPalette(doc)
        XWPFDocument().use { xwpf ->
            setupPage(xwpf)

            val body = doc.body()
            val hero = body.selectFirst(".o-hero")
            if (hero != null) {
                renderHero(xwpf, hero, palette)
                hero.attr("data-docx-done", "1")
            }

            val sections = body.select(".o-section")
            for (section in sections) {
                renderSection(xwpf, section, palette)
            }

            val nav = body.selectFirst(".m-footer-nav")
            if (nav != null) {
                renderNavBar(xwpf, nav)
                nav.attr("data-docx-done", "1")
            }

            // This walk covers every top-level body child, including the hero, sections and nav
            // handled above.
            renderChildren(xwpf, body, palette)

            val baos = ByteArrayOutputStream()
            xwpf.write(baos)
            log.info("v4 컨버팅 완료 — {}bytes", baos.size())
            return baos.toByteArray()
        }
    }

    // ── Hero ────────────────────────────────────────────────
    private fun renderHero(xwpf: XWPFDocument, hero: Element, palette: ThemePalette) {
        val eyebrow = hero.selectFirst(".a-eyebrow, p.a-eyebrow")
        if (eyebrow != null) {
            val p = xwpf.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            // Spacing values are in twentieths of a point: 40 is 2pt.
            p.spacingAfter = 40
            val r = p.createRun()
            r.setText(eyebrow.text())
            r.fontSize = 10
            r.setColor(palette.accent)
            r.fontFamily = FONT
            r.isBold = true
        }

        val h1 = hero.selectFirst("h1")
        if (h1 != null) {
            val p = xwpf.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 80
            val r = p.createRun()
            r.setText(h1.text())
            r.isBold = true
            r.fontSize = 22
            r.setColor(palette.accent)
            r.fontFamily = FONT
        }

        // subtitle / a-p-lg
        val subtitle = hero.selectFirst(".a-p-lg, .subtitle, p.subtitle")
        if (subtitle != null) {
            val p = xwpf.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 120
            val r = p.createRun()
            r.setText(subtitle.text())
            r.fontSize = 12
            r.setColor(palette.textSecondary)
            r.fontFamily = FONT
        }

        // tags
        val tags = hero.select(".a-tag")
        if (tags.isNotEmpty()) {
            val p = xwpf.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 120
            tags.forEachIndexed { i, tag ->
                val r = p.createRun()
                // The separator goes before every tag but the first, giving "A  |  B  |  C" in one
                // paragraph.
                r.setText(if (i > 0) "  |  " + tag.text() else tag.text())
                r.fontSize = 10
                r.setColor(palette.accent)
                r.fontFamily = FONT
                r.isBold = true
            }
        }

        // KPI 카드
        val kpis = hero.select(".m-kpi, .m-kpi-card")
        if (kpis.isNotEmpty()) {
            renderKpiRow(xwpf, kpis, palette)
        }

        addSpacer(xwpf)
    }

    // ── KPI 카드 행 (4열 그리드) ────────────────────────────
    private fun renderKpiRow(xwpf: XWPFDocument, kpis: List<Element>, palette: ThemePalette) {
        val cols = 4
        // With four per row, 6 KPIs give rows of 4 and 2. Each table is sized to its own row, so
        // the last one has 2 cells.
        kpis.chunked(cols).forEach { row ->
            val tbl = cardRow(xwpf, row.size)
            row.forEachIndexed { i, kpi ->
                val cell = tbl[i]
                styleCard(cell, palette, null)

                // reset paragraph for each cell
                var first = true
                // The first call reuses the cell's existing first paragraph, so the card does not
                // open with an empty line. Later calls append new paragraphs.
                fun para(): XWPFParagraph {
                    if (first) { first = false; return cell.paragraphs[0] }
                    return cell.addParagraph()
                }

                // eyebrow
                kpi.selectFirst(".a-eyebrow")?.let { eb ->
                    val r = para().createRun()
                    r.setText(eb.text().uppercase())
                    r.fontSize = 7
                    r.isBold = true
                    r.setColor(palette.textSecondary)
                    r.fontFamily = FONT
                    // Character spacing is in twentieths of a point, so 20 widens letters by 1pt.
                    r.setCharacterSpacing(20)
                }

                // stat
                val stat = kpi.selectFirst(".a-stat")?.text() ?: ""
                val r = para().createRun()
                r.setText(stat)
                r.isBold = true
                // Values longer than 8 characters drop to 14pt so they fit the card. For example,
                // "1,234,567원" has 11 characters and gets 14pt.
                r.fontSize = if (stat.length > 8) 14 else 17
                r.setColor(palette.accent)
                r.fontFamily = FONT

                // unit
                val unit = kpi.selectFirst(".a-stat-unit")?.text()
                    ?: kpi.selectFirst("p")?.text()
                if (unit != null) {
                    val r = para().createRun()
                    r.setText(unit)
                    r.fontSize = 8
                    r.setColor(palette.textSecondary)
                    r.fontFamily = FONT
                }

                // trend
                kpi.selectFirst(".a-stat-trend")?.let { tr ->
                    val r = para().createRun()
                    r.setText(tr.text())
                    r.fontSize = 8
                    r.isBold = true
                    r.setColor(palette.accentAlt)
                    r.fontFamily = FONT
                }

                tightParas(cell, 30)
            }
        }
        addSpacer(xwpf)
    }

    // ── 섹션 ────────────────────────────────────────────────
    private var sectionCount = 0

    private fun renderSection(xwpf: XWPFDocument, section: Element, palette: ThemePalette) {
        // Every section except the first starts on a new page. The hero is not counted, so the
        // first section follows the hero on the same page.
        if (sectionCount > 0) {
            val pb = xwpf.createParagraph()
            pb.createRun().addBreak(BreakType.PAGE)
        }
        sectionCount++

        val header = section.selectFirst(".o-section-header")
            ?: section.select("header, div").firstOrNull { el ->
                el.children().any { it.tagName() == "h2" } &&
                    el.children().any { it.hasClass("a-eyebrow") }
            }
        header?.attr("data-docx-header", "1")

        // Only an img.section-art that is the very first child is drawn above the heading. Images
        // elsewhere in the section are left to the child walk.
        val firstImg = section.children().firstOrNull()
        if (firstImg?.tagName() == "img" && firstImg.hasClass("section-art")) {
            renderImage(xwpf, firstImg)
            firstImg.attr("data-docx-done", "1")
        }

        val eyebrow = header?.selectFirst(".a-eyebrow")
        // If no header is found, or it has no h2, this falls back to the section's first direct h2
        // child.
        val h2 = header?.selectFirst("h2") ?: section.children().firstOrNull { it.tagName() == "h2" }
        if (eyebrow != null) {
            val p = xwpf.createParagraph()
            p.spacingBefore = 300
            p.spacingAfter = 40
            // keepNext holds the eyebrow on the same page as the heading that follows it.
            p.setKeepNext(true)
            val r = p.createRun()
            r.setText(eyebrow.text().uppercase())
            r.fontSize = 9
            r.isBold = true
            r.setColor(palette.accent)
            r.fontFamily = FONT
        }

        if (h2 != null) {
            val p = xwpf.createParagraph()
            // When an eyebrow is present it already supplies spacingBefore of 300 twips (15pt), so
            // the heading adds its own 360 only when it stands alone.
            if (eyebrow == null) p.spacingBefore = 360
            p.spacingAfter = 120
            p.setKeepNext(true)
            val r0 = p.createRun()
            r0.setText("━  ")
            r0.setColor(palette.accent)
            r0.fontSize = 14
            r0.fontFamily = FONT
            val r = p.createRun()
            r.setText(h2.text())
            r.isBold = true
            r.fontSize = 14
            r.setColor(palette.accent)
            r.fontFamily = FONT
        }

        renderChildren(xwpf, section, palette, skipHeader = true)
    }

    // ── 요소 dispatch ──
    private fun renderChildren(xwpf: XWPFDocument, parent: Element, palette: ThemePalette, skipHeader: Boolean = false) {
        for (child in parent.children()) {
            // 섹션 헤더와 h2는 renderSection에서 이미 출력됨
            if (skipHeader && (child.hasClass("o-section-header") || child.tagName() == "h2")) continue
            renderElement(xwpf, child, palette)
        }
    }

}
