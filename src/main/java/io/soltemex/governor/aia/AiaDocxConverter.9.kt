package io.soltemex.governor.aia

import java.math.BigInteger
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.jsoup.nodes.Element

object AiaDocxConverter {

    /**
     * Held in an object, so this state is shared by every call that uses this converter.
     */
    private var elementCaptures: Map<String, List<AiaHtmlPdfConverter.ElementCapture>> = emptyMap()
    private var chartDomIndex: Map<Element, Int> = emptyMap()
    private var chartIndex = 0

    // ========================================================================
    // Timeline: m-timeline-item / o-tl-item → Word Table
    // ========================================================================

    private fun renderTimeline(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // Try both class systems
        val items = el.select(".m-timeline-item, .o-tl-item")
        // Without timeline items the element is rendered as ordinary content.
        if (items.isEmpty()) { renderChildren(xwpf, el, palette); return }

        // Each item gets its own one-row table, numbered from 1 within this element.
        items.forEachIndexed { idx, item ->
            // 2-col table: marker | content
            val table = xwpf.createTable(1, 2)
            table.setWidth("100%")
            removeTableBorders(table)

            // Marker cell — colored background (fixed small width)
            val markerCell = table.getRow(0).getCell(0)
            markerCell.setText("")
            markerCell.color = palette.accent
            val markerCpr = markerCell.ctTc.addNewTcPr()
            // Width in twentieths of a point: 600 = 30pt.
            markerCpr.addNewTcW().apply { w = BigInteger.valueOf(600) }
            val markerPara = markerCell.paragraphs.first()
            markerPara.alignment = ParagraphAlignment.CENTER
            val markerRun = markerPara.createRun()
            markerRun.setText("${idx + 1}")
            markerRun.isBold = true
            markerRun.fontSize = 12; markerRun.color = "FFFFFF"
            markerRun.fontFamily = "\ub9d1\uc740 \uace0\ub515"

            // Content cell (remaining width)
            val contentCell = table.getRow(0).getCell(1)
            contentCell.setText("")
            contentCell.color = palette.surfaceBg
            val contentCpr = contentCell.ctTc.addNewTcPr()
            // Margins in twentieths of a point: 80 = 4pt top/bottom, 160 = 8pt left/right.
            contentCpr.addNewTcMar().apply {
                addNewTop().apply { w = BigInteger.valueOf(80) }
                addNewBottom().apply { w = BigInteger.valueOf(80) }
                addNewLeft().apply { w = BigInteger.valueOf(160) }
                addNewRight().apply { w = BigInteger.valueOf(160) }
            }

            val contentDiv = item.selectFirst(".m-timeline-body, .o-tl-content") ?: item
            // The title fills the cell's first paragraph. With no title, that paragraph stays
            // empty above the body text.
            contentDiv.selectFirst("h3, h4")?.let { title ->
                val tp = contentCell.paragraphs.first()
                tp.spacingAfter = 40
                val runTitle = tp.createRun()
                runTitle.setText(title.text())
                runTitle.isBold = true; runTitle.fontSize = 11
                runTitle.color = palette.accent; runTitle.fontFamily = "\ub9d1\uc740 \uace0\ub515"
            }
            contentDiv.select("p").forEach { p ->
                val pp = contentCell.addParagraph()
                pp.spacingAfter = 40
                val rp = pp.createRun()
                rp.setText(p.text())
                rp.fontSize = 10; rp.color = palette.textSecondary; rp.fontFamily = "\ub9d1\uc740 \uace0\ub515"
            }
            // Render ul/ol within timeline content
            contentDiv.select("ul, ol").forEach { list ->
                val ordered = list.tagName() == "ol"
                list.select("li").forEachIndexed { i, li ->
                    val lp = contentCell.addParagraph()
                    lp.spacingAfter = 20
                    val lr = lp.createRun()
                    val prefix = if (ordered) "${i + 1}. " else "\u2022 "
                    lr.setText(prefix + li.text())
                    lr.fontSize = 10; lr.color = palette.textSecondary; lr.fontFamily = "\ub9d1\uc740 \uace0\ub515"
                }
            }
        }
        addSpacer(xwpf)
    }

    // ========================================================================
    // Chart → Word Table (fallback — prefer image via insertCapturedImage)
    // ========================================================================

    private fun renderChartAsTable(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        // DOM 순서 기반 매칭
        val domIdx = chartDomIndex[el] ?: chartIndex
        // Advances on every call, even when chartDomIndex supplied the index.
        chartIndex++
        val chartCaptures = elementCaptures["canvas[data-chart]"]
        val capture = chartCaptures?.firstOrNull { it.index == domIdx }
        // PNGs of 2000 bytes or less are not inserted, and a failed insertCapturedImage also falls
        // through to the table.
        if (capture != null && capture.png.size > 2000) {
            if (insertCapturedImage(xwpf, capture)) return
        }

        // Fallback: hand-rendered table
        val chartJson = el.attr("data-chart")
        if (chartJson.isBlank()) return

        try {
            val json = Json.parseToJsonElement(chartJson).jsonObject
            // data.labels / data.datasets 또는 최상위 labels / datasets 모두 지원
            val cd = json["data"]?.jsonObject
            val labels = (cd?.get("labels") ?: json["labels"])?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
            // Without datasets nothing is emitted, not even the label.
            val datasets = (cd?.get("datasets") ?: json["datasets"])?.let { it.jsonArray } ?: return

            val numCols = 1 + datasets.size
            val numRows = 1 + labels.size // header + data rows

            // Returns before any paragraph or table is created, so an empty chart leaves no trace.
            if (labels.isEmpty() || datasets.isEmpty()) return

            val shortType = json["type"]?.jsonPrimitive?.contentOrNull ?: "chart"

            // Chart label
            val labelP = xwpf.createParagraph()
            labelP.setSpacingBefore(120)
            labelP.spacingAfter = 40
            labelP.setKeepNext(true) // 라벨을 테이블과 같은 페이지에 유지
            val lRun = labelP.createRun()
            // e.g. type "bar" renders as "[BAR]".
            lRun.setText("[${shortType.uppercase()}]")
            lRun.fontSize = 9; lRun.isBold = true; lRun.color = palette.textSecondary; lRun.fontFamily = "\ub9d1\uc740 \uace0\ub515"

            // accent 색상을 연하게 변환 (15% opacity 근사)
            val aR = palette.accent.substring(0, 2).toInt(16)
            val aG = palette.accent.substring(2, 4).toInt(16)
            val aB = palette.accent.substring(4, 6).toInt(16)
            // Blends each accent channel as 0.15·c + 0.85·230. For accent "FF0000": R = 255·0.15 +
            // 195.5 = 233.75 → E9, G = B = 195 → C3, giving "E9C3C3". Results stay within
            // 195..233, so each fits two hex digits.
            val pastelBg = String.format("%02X%02X%02X",
                (aR * 0.15 + 195.5).toInt(),
                (aG * 0.15 + 195.5).toInt(),
                (aB * 0.15 + 195.5).toInt())

            val table = xwpf.createTable(numRows, numCols)
            table.setWidth("100%")

            // Header row — accent color tint
            val headerRow = table.getRow(0)
            headerRow.getCell(0).let { it.setText(""); it.color = pastelBg }
            datasets.forEachIndexed { di, ds ->
                val dsObj = ds.jsonObject
                // Unlabelled datasets are numbered from 1, e.g. the second becomes "Series 2".
                val dsLabel = dsObj["label"]?.jsonPrimitive?.contentOrNull ?: "Series ${di + 1}"
                headerRow.getCell(di + 1).let {
                    it.setText(""); it.color = pastelBg
                    val p = it.paragraphs.first()
                    p.alignment = ParagraphAlignment.CENTER
                    val r = p.createRun()
                    r.setText(dsLabel); r.isBold = true; r.fontSize = 10
                    r.fontFamily = "\ub9d1\uc740 \uace0\ub515"
                }
            }

            // Data rows
            labels.forEachIndexed { li, label ->
                val row = table.getRow(1 + li)
                row.getCell(0).let {
                    it.setText("")
                    val p = it.paragraphs.first()
                    val r = p.createRun()
                    r.setText(label); r.fontSize = 10; r.fontFamily = "\ub9d1\uc740 \uace0\ub515"
                }
                datasets.forEachIndexed { di, ds ->
                    val dsObj = ds.jsonObject
                    // "data" wins over "values" when both exist.
                    val values = (dsObj["data"] ?: dsObj["values"])?.jsonArray
                    // 단위 접미사
                    val suffix = dsObj["unit"]?.jsonPrimitive?.contentOrNull ?: ""
                    // Missing or null values give an empty string, so with a unit the cell shows
                    // only the suffix.
                    val rawVal = values?.getOrNull(li)?.jsonPrimitive?.contentOrNull ?: ""
                    val displayVal = if (suffix.isNotEmpty()) "$rawVal$suffix" else rawVal
                    row.getCell(1 + di).let {
                        it.setText("")
                        val p = it.paragraphs.first()
                        p.alignment = ParagraphAlignment.CENTER
                        val r = p.createRun()
                        r.setText(displayVal)
                        r.fontSize = 10; r.fontFamily = "\ub9d1\uc740 \uace0\ub515"
                        r.color = palette.textColor
                    }
                }
            }
            addSpacer(xwpf)
        } catch (_: Exception) { /* invalid chart data — skip */ }
    }

    // ========================================================================
    // KPI paragraph helper — 첫 호출 시 빈 셀의 기본 paragraph 재사용
    // ========================================================================

    private fun kpiRowParagraph(first: Ref.BooleanRef, cell: XWPFTableCell): XWPFParagraph {
        // The shared flag makes only the first call reuse the cell's existing paragraph, so no
        // blank line leads the cell; later calls append.
        val p = if (first.element) cell.paragraphs.first() else cell.addParagraph()
        first.element = false
        p.alignment = ParagraphAlignment.CENTER
        return p
    }

    /**
     * Same first-paragraph reuse as kpiRowParagraph, without centering.
     */
    private fun calloutParagraph(first: Ref.BooleanRef, cell: XWPFTableCell): XWPFParagraph {
        val p = if (first.element) cell.paragraphs.first() else cell.addParagraph()
        first.element = false
        return p
    }

    /**
     * Same first-paragraph reuse as kpiRowParagraph, without centering.
     */
    private fun fillCardParagraph(first: Ref.BooleanRef, cell: XWPFTableCell): XWPFParagraph {
        val p = if (first.element) cell.paragraphs.first() else cell.addParagraph()
        first.element = false
        return p
    }

}
