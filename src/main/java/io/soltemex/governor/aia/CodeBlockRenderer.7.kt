package io.soltemex.governor.aia

import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.jsoup.nodes.Element

object CodeBlockRenderer {

    private val VARIANT_THEMES: Map<String, Theme>

    private var chartCounter = 0
    private var chartIndexes: Map<Element, Int> = emptyMap()
    private var chartGroups: Map<String, List<ChartExtractor>> = emptyMap()

    private fun renderSplitSection(document: XWPFDocument, element: Element, theme: Theme) {
        val children = element.children()
        // Only the first two children are treated as panels; any further children are not
        // rendered.
        if (children.size < 2) {
            renderChildren(document, element, theme)
            return
        }

        val leftPanel = children[0]
        val rightPanel = children[1]

        // Left: render normally
        if (isCardElement(leftPanel)) {
            renderElement(document, leftPanel, theme)
        } else {
            renderChildren(document, leftPanel, theme)
        }

        // Right: wrap in 1-cell table
        if (isCardElement(rightPanel)) {
            renderElement(document, rightPanel, theme)
        } else {
            // Check if right panel has nested cards/tables
            val hasNested = rightPanel.select(".m-card, .m-callout, .m-kpi, .m-kpi-card, table, .m-table-wrap, canvas[data-chart], img, figure")
            // Structured content would be flattened by the single-cell text path, so it is
            // rendered through the normal element path instead.
            if (hasNested.isNotEmpty()) {
                // Render children individually
                renderChildren(document, rightPanel, theme)
            } else {
                val text = rightPanel.text().trim()
                // A panel with no text adds nothing, not even a spacer.
                if (text.isNotEmpty()) {
                    val table = document.createTable(1, 1)
                    table.setWidth("100%")
                    applyNoBorders(table)

                    val cell = table.getRow(0).getCell(0)
                    cell.setText("")
                    cell.setColor(theme.surfaceBg)

                    // Margins are in twentieths of a point: 120 is 6pt and 180 is 9pt.
                    val tcPr = cell.ctTc.addNewTcPr()
                    val margins = tcPr.addNewTcMar()
                    margins.addNewTop().apply { w = BigInteger.valueOf(120) }
                    margins.addNewBottom().apply { w = BigInteger.valueOf(120) }
                    margins.addNewLeft().apply { w = BigInteger.valueOf(180) }
                    margins.addNewRight().apply { w = BigInteger.valueOf(180) }

                    for (satoriChild in rightPanel.children()) {
                        val childTag = satoriChild.tagName()
                        val childClasses = satoriChild.classNames()

                        if (childClasses.contains("a-eyebrow") || (childTag == "span" && childClasses.contains("a-eyebrow"))) {
                            val para = cell.addParagraph()
                            para.spacingAfter = 40
                            val run = para.createRun()
                            run.setText(satoriChild.text().uppercase())
                            run.fontSize = 9
                            run.isBold = true
                            run.setColor(theme.accent)
                            run.fontFamily = "맑은 고딕"
                        } else if (childTag == "h3" || childTag == "h4") {
                            val para = cell.addParagraph()
                            para.spacingAfter = 60
                            val run = para.createRun()
                            run.setText(satoriChild.text())
                            run.isBold = true
                            run.fontSize = if (childTag == "h3") 12 else 11
                            run.setColor(theme.accentAlt)
                            run.fontFamily = "맑은 고딕"
                        } else if (childTag == "ul" || childTag == "ol") {
                            val ordered = childTag == "ol"
                            // select("li") also picks up items of nested lists, so they share this
                            // numbering.
                            satoriChild.select("li").forEachIndexed { index, liEl ->
                                val para = cell.addParagraph()
                                para.spacingAfter = 40
                                val run = para.createRun()
                                val prefix = if (ordered) "${index + 1}. " else "\u2022 "
                                run.setText("$prefix${liEl.text()}")
                                run.fontSize = 10
                                run.fontFamily = "맑은 고딕"
                            }
                        } else {
                            // Any other child contributes only its trimmed text. Children with
                            // empty text are skipped.
                            val childText = satoriChild.text().trim()
                            if (childText.isNotEmpty()) {
                                val para = cell.addParagraph()
                                para.spacingAfter = 40
                                val run = para.createRun()
                                run.setText(childText)
                                run.fontSize = 10
                                run.fontFamily = "맑은 고딕"
                                run.setColor(theme.textColor)
                            }
                        }
                    }

                    addSpacer(document)
                }
            }
        }
    }

    // ===== TIMELINE =====

    /**
     * Timeline → numbered cell + attached content as one unit.
     */
    private fun renderTimeline(document: XWPFDocument, element: Element, theme: Theme) {
        // Both class schemes are accepted. With no items, the timeline renders as plain children.
        val items = element.select(".m-timeline-item, .o-tl-item")
        if (items.isEmpty()) {
            renderChildren(document, element, theme)
            return
        }

        for ((index, item) in items.withIndex()) {
            // Each item is its own two-column table, numbered from 1 in document order.
            val table = document.createTable(1, 2)
            table.setWidth("100%")
            applyNoBorders(table)

            // Number column
            val numCell = table.getRow(0).getCell(0)
            numCell.setText("")
            numCell.setColor(theme.accent)
            val numWidth = numCell.ctTc.addNewTcPr().addNewTcW()
            // 600 twentieths of a point is 30pt for the number column.
            numWidth.w = BigInteger.valueOf(600)

            val numPara = numCell.paragraphs.first()
            numPara.alignment = ParagraphAlignment.CENTER
            val numRun = numPara.createRun()
            numRun.setText("${index + 1}")
            numRun.isBold = true
            numRun.fontSize = 12
            numRun.setColor("FFFFFF")
            numRun.fontFamily = "맑은 고딕"

            // Content column
            val contentCell = table.getRow(0).getCell(1)
            contentCell.setText("")
            contentCell.setColor(theme.surfaceBg)
            val contentTcPr = contentCell.ctTc.addNewTcPr()
            val contentMargins = contentTcPr.addNewTcMar()
            contentMargins.addNewTop().apply { w = BigInteger.valueOf(80) }
            contentMargins.addNewBottom().apply { w = BigInteger.valueOf(80) }
            contentMargins.addNewLeft().apply { w = BigInteger.valueOf(160) }
            contentMargins.addNewRight().apply { w = BigInteger.valueOf(160) }

            // Without a body wrapper, the whole item is used as the body.
            val body = item.selectFirst(".m-timeline-body, .o-tl-content") ?: item

            // Only the first heading is used. It goes into the cell's existing first paragraph, so
            // no blank line appears above it.
            val heading = body.selectFirst("h3, h4")
            if (heading != null) {
                val para = contentCell.paragraphs.first()
                para.spacingAfter = 40
                val run = para.createRun()
                run.setText(heading.text())
                run.isBold = true
                run.fontSize = 11
                run.setColor(theme.accent)
                run.fontFamily = "맑은 고딕"
            }

            // All paragraphs are emitted before all lists, regardless of their order in the
            // source.
            for (p in body.select("p")) {
                val para = contentCell.addParagraph()
                para.spacingAfter = 40
                val run = para.createRun()
                run.setText(p.text())
                run.fontSize = 10
                run.setColor(theme.textSecondary)
                run.fontFamily = "맑은 고딕"
            }

            for (list in body.select("ul, ol")) {
                val ordered = list.tagName() == "ol"
                list.select("li").forEachIndexed { liIdx, li ->
                    val para = contentCell.addParagraph()
                    para.spacingAfter = 20
                    val run = para.createRun()
                    val prefix = if (ordered) "${liIdx + 1}. " else "\u2022 "
                    run.setText("$prefix${li.text()}")
                    run.fontSize = 10
                    run.setColor(theme.textSecondary)
                    run.fontFamily = "맑은 고딕"
                }
            }
        }

        // A single spacer follows the whole sequence, so the item tables stack directly.
        addSpacer(document)
    }

    // ===== CHART =====

    private fun renderChart(document: XWPFDocument, element: Element, theme: Theme) {
        // Charts with a precomputed index use it; otherwise the running counter is used. The
        // counter advances on every call either way, so unindexed charts are numbered by call
        // order.
        val chartIndex = chartIndexes[element] ?: chartCounter

        // Prefer the captured chart image
        chartCounter++
        val canvasGroup = chartGroups["canvas[data-chart]"]
        val matchingChart = canvasGroup?.firstOrNull { it.index == chartIndex }

        // A captured image is used only when its PNG exceeds 2000 bytes. Smaller captures, or an
        // addImage that returns false, fall through to the table below.
        if (matchingChart != null && matchingChart.png.size > 2000) {
            if (addImage(document, matchingChart)) return
        }

        // Fallback: table
        val dataJson = element.attr("data-chart")
        if (dataJson.isBlank()) return

        try {
            // Malformed JSON or a non-object root throws here, and the handler at the end skips
            // the chart.
            val json = Json.parseToJsonElement(dataJson).jsonObject
            val data = json["data"]?.jsonObject

            // Labels and datasets may sit under a nested "data" object or at the top level.
            val labels = (data?.get("labels") ?: json["labels"])
                ?.jsonArray?.map { it.jsonPrimitive.content }
                ?: emptyList()

            // Without datasets, nothing is rendered.
            val datasets = (data?.get("datasets") ?: json["datasets"])
                ?.jsonArray ?: return

            // One label column plus one column per dataset, and one header row plus one row per
            // label. For example, 3 labels and 2 datasets give 4 rows by 3 columns.
            val cols = 1 + datasets.size
            val rows = 1 + labels.size
            // An empty label list or dataset list produces nothing, not even the type label.
            if (labels.isEmpty() || datasets.isEmpty()) return

            val chartType = json["type"]?.jsonPrimitive?.contentOrNull ?: "chart"

            // Chart type label
            document.createParagraph().apply {
                spacingBefore = 120
                spacingAfter = 40
                // Keeps the type label on the same page as the table that follows.
                setKeepNext(true)
                createRun().apply {
                    setText("[${chartType.uppercase()}]")
                    fontSize = 9
                    isBold = true
                    setColor(theme.textSecondary)
                    fontFamily = "맑은 고딕"
                }
            }

            // Lighter shade for header
            val headerBg = theme.accent.let {
                // Each channel is moved about 85% of the way toward white. For example, accent
                // "1E40AF" gives 30→200, 64→205 and 175→221, which is "C8CDDD". Any channel stays
                // within 195..233. The accent must begin with six hex digits; otherwise the
                // exception is caught below after the type label is written.
                val r = Integer.parseInt(it.substring(0, 2), 16)
                val g = Integer.parseInt(it.substring(2, 4), 16)
                val b = Integer.parseInt(it.substring(4, 6), 16)
                String.format("%02X%02X%02X",
                    (r * 0.15 + 195.5).toInt(),
                    (g * 0.15 + 195.5).toInt(),
                    (b * 0.15 + 195.5).toInt()
                )
            }

            val table = document.createTable(rows, cols)
            table.setWidth("100%")

            val headerRow = table.getRow(0)

            headerRow.getCell(0).apply {
                setText("")
                setColor(headerBg)
            }

            for ((i, ds) in datasets.withIndex()) {
                val dsObj = ds.jsonObject
                val label = dsObj["label"]?.jsonPrimitive?.contentOrNull ?: "Series ${i + 1}"
                headerRow.getCell(1 + i).apply {
                    setText("")
                    setColor(headerBg)
                    val para = paragraphs.first()
                    para.alignment = ParagraphAlignment.CENTER
                    val run = para.createRun()
                    run.setText(label)
                    run.isBold = true
                    run.fontSize = 10
                    run.fontFamily = "맑은 고딕"
                }
            }

            for ((r, label) in labels.withIndex()) {
                val dataRow = table.getRow(1 + r)
                dataRow.getCell(0).apply {
                    setText("")
                    paragraphs.first().createRun().apply {
                        setText(label)
                        fontSize = 10
                        fontFamily = "맑은 고딕"
                    }
                }
                for ((i, ds) in datasets.withIndex()) {
                    val dsObj = ds.jsonObject
                    // Values may be under "data" or "values". A missing array, a short array or a
                    // JSON null leaves the cell empty.
                    val values = (dsObj["data"] ?: dsObj["values"])
                        ?.jsonArray
                    val unit = dsObj["unit"]?.jsonPrimitive?.contentOrNull ?: ""
                    val value = values?.getOrNull(r)
                        ?.jsonPrimitive?.contentOrNull ?: ""
                    // The unit is appended directly, so "12" with "%" becomes "12%".
                    val displayValue = if (unit.isNotEmpty()) "$value$unit" else value
                    dataRow.getCell(1 + i).apply {
                        setText("")
                        val para = paragraphs.first()
                        para.alignment = ParagraphAlignment.CENTER
                        val run = para.createRun()
                        run.setText(displayValue)
                        run.fontSize = 10
                        run.fontFamily = "맑은 고딕"
                        run.setColor(theme.textColor)
                    }
                }
            }

            addSpacer(document)
        } catch (e: Exception) {
            // Parse error — skip
        }
    }

}
