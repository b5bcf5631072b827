/*
 * Turns a JSON object describing slides into a 960×540 .pptx file with Apache POI. generate walks
 * the "slides" array and passes each object to renderSlide, which creates one slide and picks a
 * renderer from the lowercased "layout" value. Each renderer draws text boxes, a table or a chart
 * at fixed pixel rectangles on that slide. The only shared state is the XMLSlideShow, which is
 * written to the path and closed only after every slide is rendered. A slide entry that is not a
 * JSON object makes the jsonObject accessor throw before anything is written.
 */
package io.soltemex.plugins.powerpoint

import java.awt.Dimension
import java.awt.Rectangle
import java.io.File
import java.io.FileOutputStream

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.apache.poi.sl.usermodel.TextParagraph
import org.apache.poi.xddf.usermodel.chart.AxisCrosses
import org.apache.poi.xddf.usermodel.chart.AxisPosition
import org.apache.poi.xddf.usermodel.chart.BarDirection
import org.apache.poi.xddf.usermodel.chart.ChartTypes
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory
import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.apache.poi.xslf.usermodel.XSLFTableRow

/**
 * Builds a .pptx file from a JSON description using Apache POI XSLF.
 *
 * Supported layouts: title, content, bullet, bullets, title_content, table, chart, blank.
 */
object PowerpointGenerator {

    /**
     * Writes the presentation described by [document] to [path].
     *
     * Expected JSON structure:
     * ```json
     * {
     *   "slides": [
     *     { "layout": "title", "title": "My Presentation", "subtitle": "Description" },
     *     { "layout": "content", "title": "Overview", "bullets": ["Item 1", "Item 2"] },
     *     { "layout": "table", "title": "Data", "table": { "headers": [...], "rows": [[...]] } },
     *     { "layout": "chart", "title": "Results", "chart": { "type": "bar", "categories": [...], "series": [...] } }
     *   ]
     * }
     * ```
     */
    fun generate(path: String, document: JsonObject) {
        val pptx = XMLSlideShow()
        // A 960×540 page is 16:9; every fixed Rectangle below assumes this size, e.g. the 840-wide
        // title box at x=60 leaves 60 pixels on each side.
        pptx.pageSize = Dimension(960, 540)

        // A missing "slides" key becomes an empty array, but a "slides" value that is not an array
        // makes jsonArray throw.
        val slides = document["slides"]?.jsonArray ?: JsonArray(emptyList())

        if (slides.isEmpty()) {
            // An empty document still gets one blank slide
            pptx.createSlide()
        }

        slides.forEach { slideElement ->
            val slideObj = slideElement.jsonObject
            renderSlide(pptx, slideObj)
        }

        // use closes the stream after writing; the slideshow is closed separately afterwards.
        FileOutputStream(File(path)).use { pptx.write(it) }
        pptx.close()
    }

    /** Renders one slide according to its layout; unknown layouts fall back to content. */
    private fun renderSlide(pptx: XMLSlideShow, slideObj: JsonObject) {
        // Lowercasing lets "Title" or "TABLE" match; a missing key or a JSON null layout both fall
        // to "content".
        val layout = slideObj["layout"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: "content"
        // The slide is created before dispatch, so "blank", or a table or chart with no usable
        // data, still adds a slide, and the slide count equals the array length.
        val slide = pptx.createSlide()

        when (layout) {
            "title" -> renderTitleLayout(slide, slideObj)
            "content", "bullet", "bullets", "title_content" -> renderContentLayout(slide, slideObj)
            "table" -> renderTableLayout(slide, slideObj)
            "chart" -> renderChartLayout(slide, slideObj)
            "blank" -> { /* nothing to draw */ }
            else -> renderContentLayout(slide, slideObj)
        }
    }

    /** Title slide layout */
    private fun renderTitleLayout(slide: XSLFSlide, slideObj: JsonObject) {
        // A missing title becomes an empty string, and the title box is still created with it,
        // unlike the subtitle box, which is skipped when blank.
        val title = slideObj["title"]?.jsonPrimitive?.contentOrNull ?: ""
        val subtitle = slideObj["subtitle"]?.jsonPrimitive?.contentOrNull ?: ""

        val titleBox = slide.createTextBox()
        titleBox.anchor = Rectangle(60, 180, 840, 100)
        val titlePara = titleBox.addNewTextParagraph()
        titlePara.textAlign = TextParagraph.TextAlign.CENTER
        val titleRun = titlePara.addNewTextRun()
        titleRun.setText(title)
        titleRun.fontSize = 36.0
        titleRun.setBold(true)

        if (subtitle.isNotBlank()) {
            val subBox = slide.createTextBox()
            // Placed at y=300, 20 pixels below the title box, which ends at 180+100=280.
            subBox.anchor = Rectangle(60, 300, 840, 60)
            val subPara = subBox.addNewTextParagraph()
            subPara.textAlign = TextParagraph.TextAlign.CENTER
            val subRun = subPara.addNewTextRun()
            subRun.setText(subtitle)
            subRun.fontSize = 20.0
        }
    }

    /** Content / bullet slide layout */
    private fun renderContentLayout(slide: XSLFSlide, slideObj: JsonObject) {
        val title = slideObj["title"]?.jsonPrimitive?.contentOrNull ?: ""

        if (title.isNotBlank()) {
            val titleBox = slide.createTextBox()
            // The title band spans y=30..90 and the content box below spans y=110..510, inside the
            // 540-pixel height.
            titleBox.anchor = Rectangle(40, 30, 880, 60)
            val para = titleBox.addNewTextParagraph()
            val run = para.addNewTextRun()
            run.setText(title)
            run.fontSize = 28.0
            run.setBold(true)
        }

        val contentBox = slide.createTextBox()
        contentBox.anchor = Rectangle(40, 110, 880, 400)

        // Bullets may come under "bullets", "content" or "items"
        val bulletsArray = slideObj["bullets"]?.jsonArray
            ?: slideObj["content"]?.jsonArray
            ?: slideObj["items"]?.jsonArray

        // Only the first present key among "bullets", "content" and "items" is used; a present but
        // non-array value throws. Null elements are skipped, and a nested array or object element
        // makes jsonPrimitive throw.
        bulletsArray?.forEach { bulletElement ->
            val text = bulletElement.jsonPrimitive.contentOrNull ?: return@forEach
            val para = contentBox.addNewTextParagraph()
            // Every bullet sits at level 0, so the list is flat.
            para.indentLevel = 0
            para.isBullet = true
            val run = para.addNewTextRun()
            run.setText(text)
            run.fontSize = 18.0
        }

        // Without bullets, plain paragraphs are used instead
        if (bulletsArray == null) {
            // Plain paragraphs are read only when none of the three bullet keys exist; an empty
            // "bullets" array still suppresses them.
            val paragraphs = slideObj["paragraphs"]?.jsonArray
            paragraphs?.forEach { paraElement ->
                val text = paraElement.jsonPrimitive.contentOrNull ?: return@forEach
                val para = contentBox.addNewTextParagraph()
                val run = para.addNewTextRun()
                run.setText(text)
                run.fontSize = 16.0
            }
        }
    }

    /** Table slide layout */
    private fun renderTableLayout(slide: XSLFSlide, slideObj: JsonObject) {
        val title = slideObj["title"]?.jsonPrimitive?.contentOrNull ?: ""

        if (title.isNotBlank()) {
            val titleBox = slide.createTextBox()
            titleBox.anchor = Rectangle(40, 30, 880, 60)
            val para = titleBox.addNewTextParagraph()
            val run = para.addNewTextRun()
            run.setText(title)
            run.fontSize = 28.0
            run.setBold(true)
        }

        // Without a "table" object the slide keeps only its title.
        val tableObj = slideObj["table"]?.jsonObject ?: return

        // content, unlike contentOrNull, turns a JSON null cell into the text "null" rather than
        // skipping it.
        val headers = tableObj["headers"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
        val rows = tableObj["rows"]?.jsonArray?.map { row ->
            row.jsonArray.map { it.jsonPrimitive.content }
        } ?: emptyList()

        // Nothing to draw; this check also guarantees rows is non-empty when first() is called
        // below for a headerless table.
        if (headers.isEmpty() && rows.isEmpty()) return

        val table = slide.createTable()
        table.anchor = Rectangle(40, 120, 880, 380)

        // With no headers the first data row sets the width, e.g. rows [["a","b"],["c"]] give 2
        // columns, leaving the second cell of the second row empty.
        val colCount = if (headers.isNotEmpty()) headers.size else rows.first().size
        // One extra row for headers: 3 headers and 4 data rows give 5 table rows.
        val rowCount = (if (headers.isNotEmpty()) 1 else 0) + rows.size

        // Create all rows and cells first, then fill them
        val tableRows = mutableListOf<XSLFTableRow>()
        // Every row gets colCount cells up front, so short data rows leave blank cells instead of
        // ragged rows.
        for (r in 0 until rowCount) {
            val row = table.addRow()
            tableRows.add(row)
            for (c in 0 until colCount) {
                row.addCell()
            }
        }

        // rIdx walks tableRows in order: the header takes index 0 when present, and data rows
        // follow.
        var rIdx = 0

        if (headers.isNotEmpty()) {
            val hRow = tableRows[rIdx++]
            // headers.size equals colCount here, so every index ci exists in hRow.cells.
            headers.forEachIndexed { ci, h ->
                val cell = hRow.cells[ci]
                val para = cell.addNewTextParagraph()
                para.textAlign = TextParagraph.TextAlign.CENTER
                val run = para.addNewTextRun()
                run.setText(h)
                run.isBold = true
                run.fontSize = 14.0
            }
        }

        rows.forEach { rowValues ->
            val tRow = tableRows[rIdx++]
            rowValues.forEachIndexed { ci, v ->
                if (ci < colCount) {
                    val cell = tRow.cells[ci]
                    val para = cell.addNewTextParagraph()
                    val run = para.addNewTextRun()
                    run.setText(v)
                    run.fontSize = 12.0
                }
            }
        }
    }

    /** Chart slide layout */
    private fun renderChartLayout(slide: XSLFSlide, slideObj: JsonObject) {
        val title = slideObj["title"]?.jsonPrimitive?.contentOrNull ?: ""

        if (title.isNotBlank()) {
            val titleBox = slide.createTextBox()
            titleBox.anchor = Rectangle(40, 30, 880, 60)
            val para = titleBox.addNewTextParagraph()
            val run = para.addNewTextRun()
            run.setText(title)
            run.fontSize = 28.0
            run.setBold(true)
        }

        // Without a "chart" object the slide keeps only its title.
        val chartObj = slideObj["chart"]?.jsonObject ?: return

        // A missing type draws a bar chart.
        val chartType = chartObj["type"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: "bar"
        val categories = chartObj["categories"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList()
        val seriesList = chartObj["series"]?.jsonArray ?: JsonArray(emptyList())
        val chartTitle = chartObj["title"]?.jsonPrimitive?.contentOrNull ?: ""

        // A chart needs at least one category and one series; otherwise the slide keeps only its
        // title.
        if (categories.isEmpty() || seriesList.isEmpty()) return

        // The chart part is created on the slideshow and only then placed on this slide by
        // addChart.
        val xslfChart = slide.slideShow.createChart(slide)

        // The chart title falls back to the slide title
        xslfChart.setTitleText(chartTitle.ifBlank { title })
        // false keeps the title above the plot area rather than drawn over it.
        xslfChart.setTitleOverlay(false)

        // Position of the chart frame on the slide
        val chartArea = Rectangle(60, 120, 840, 380)
        slide.addChart(xslfChart, chartArea)

        // The axes are created for every type, but the pie branch never passes them to createData.
        val bottomAxis = xslfChart.createCategoryAxis(AxisPosition.BOTTOM)
        val leftAxis = xslfChart.createValueAxis(AxisPosition.LEFT)
        // The value axis crosses the category axis at zero.
        leftAxis.crosses = AxisCrosses.AUTO_ZERO

        // Unrecognised types such as "area" fall back to BAR.
        val chartTypeEnum = when (chartType) {
            "bar" -> ChartTypes.BAR
            "line" -> ChartTypes.LINE
            "pie" -> ChartTypes.PIE
            else -> ChartTypes.BAR
        }

        // One category source is shared by every series, so each series' values line up with the
        // same labels.
        val categoriesSource = XDDFDataSourcesFactory.fromArray(categories.toTypedArray())

        if (chartTypeEnum == ChartTypes.PIE) {
            // A pie chart only uses the first series
            val pie = xslfChart.createData(ChartTypes.PIE, null, null)
            val firstSeries = seriesList[0].jsonObject
            // Non-numeric values become 0.0, e.g. ["3","x"] gives [3.0, 0.0]; a missing "values"
            // array gives an empty series.
            val values = firstSeries["values"]?.jsonArray
                ?.map { it.jsonPrimitive.content.toDoubleOrNull() ?: 0.0 } ?: emptyList()
            val valuesSource = XDDFDataSourcesFactory.fromArray(values.toTypedArray())
            pie.addSeries(categoriesSource, valuesSource)
            xslfChart.plot(pie)
        } else {
            // Bar and line charts get every series
            val data = xslfChart.createData(chartTypeEnum, bottomAxis, leftAxis)
            // createData with BAR returns XDDFBarChartData, so the cast holds; COL draws vertical
            // bars.
            if (chartTypeEnum == ChartTypes.BAR) {
                (data as XDDFBarChartData)
                    .barDirection = BarDirection.COL
            }
            seriesList.forEach { seriesElement ->
                val s = seriesElement.jsonObject
                val seriesName = s["name"]?.jsonPrimitive?.contentOrNull ?: ""
                val values = s["values"]?.jsonArray
                    ?.map { it.jsonPrimitive.content.toDoubleOrNull() ?: 0.0 } ?: emptyList()
                val valuesSource = XDDFDataSourcesFactory.fromArray(values.toTypedArray())
                val series = data.addSeries(categoriesSource, valuesSource)
                // The null cell reference means the series name is stored as text only.
                series.setTitle(seriesName, null)
            }
            // plot writes the collected series into the chart so they render.
            xslfChart.plot(data)
        }
    }
}
