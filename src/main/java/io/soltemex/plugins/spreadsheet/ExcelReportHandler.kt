/*
 * Converts a JSON description of sheets into an .xlsx file on disk. write creates one workbook,
 * passes each sheet object to renderSheet, then saves and closes it. renderSheet fills the sheet
 * in a fixed order: header row, data rows, formulas, charts, then conditional formatting.
 * Per-column styles built from the column definitions live in a map local to renderSheet, and both
 * data cells and formula cells in that column reuse them. Header fill and font colors go through
 * rgbColorFromHex, which maps hex strings to indexed palette colors.
 */
package io.soltemex.plugins.spreadsheet

import java.io.File
import java.io.FileOutputStream
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.apache.poi.ss.usermodel.BorderStyle
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.ConditionalFormattingThreshold
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.ss.util.CellReference
import org.apache.poi.xddf.usermodel.chart.AxisCrosses
import org.apache.poi.xddf.usermodel.chart.AxisPosition
import org.apache.poi.xddf.usermodel.chart.BarDirection
import org.apache.poi.xddf.usermodel.chart.ChartTypes
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * 풍부한 문서 JSON → xlsx 파일 변환기
 *
 * JSON 스키마:
 * {
 *   "sheets": [
 *     {
 *       "name": "sheet1",
 *       "columns": [
 *         {"header": "Name", "width": 18, "format": "#,##0", "bold": false}
 *       ],
 *       "rows": [[1, "Alice", 25]],
 *       "header_style": {"bold": true, "bg_color": "#D9E1F2",
 *                       "font_color": "#1F4E78", "align": "center", "font_size": 12},
 *       "formulas": [{"cell": "B10", "formula": "SUM(B2:B9)", "bold": true}],
 *       "conditional_formatting": [
 *         {"range": "B2:B9", "type": "color_scale"}
 *       ],
 *       "charts": [
 *         {"type": "bar", "title": "Sales", "data_range": "A1:C9",
 *          "position": "E2", "size": {"width": 10, "height": 15}}
 *       ]
 *     }
 *   ]
 * }
 */
object ExcelReportHandler {

    /**
     * A missing or empty "sheets" array still yields one blank sheet, so the saved file has at
     * least one sheet. Each element must be a JSON object, or jsonObject throws.
     */
    fun write(path: String, document: JsonObject) {
        val wb = XSSFWorkbook()
        val sheets = document["sheets"]?.jsonArray ?: JsonArray(emptyList())

        if (sheets.isEmpty()) {
            wb.createSheet("Sheet1")
        }

        for (sheetElement in sheets) {
            val sheetObj = sheetElement.jsonObject
            renderSheet(wb, sheetObj)
        }

        // use closes the output stream even if writing throws; the file at path is created or
        // overwritten.
        FileOutputStream(File(path)).use { wb.write(it) }
        wb.close()
    }

    @Suppress("CognitiveComplexMethod")
    private fun renderSheet(wb: XSSFWorkbook, sheetObj: JsonObject) {
        // An unnamed sheet is named from the current sheet count, so with two sheets already
        // created it becomes Sheet3. POI's createSheet rejects a name that is already in use.
        val sheetName = sheetObj["name"]?.jsonPrimitive?.contentOrNull
            ?: "Sheet${wb.numberOfSheets + 1}"
        val sheet = wb.createSheet(sheetName)

        val columns = sheetObj["columns"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        // Keys are zero-based column indexes. Only columns that set a format or bold get an entry.
        val columnFormats = mutableMapOf<Int, XSSFCellStyle>()

        // Header style
        val headerStyle = buildHeaderStyle(wb, sheetObj["header_style"]?.jsonObject)

        // Headers from columns
        if (columns.isNotEmpty()) {
            // The header takes row 0 only when columns are given, which shifts every data row down
            // by one.
            val headerRow = sheet.createRow(0)
            columns.forEachIndexed { ci, col ->
                val header = col["header"]?.jsonPrimitive?.contentOrNull ?: "col$ci"
                val cell = headerRow.createCell(ci)
                cell.setCellValue(header)
                cell.cellStyle = headerStyle

                // Column width
                col["width"]?.jsonPrimitive?.intOrNull?.let {
                    // Width is given in characters and POI counts in 1/256 of a character, so a
                    // width of 18 becomes 4608.
                    sheet.setColumnWidth(ci, it * 256)
                }

                // Column format
                val format = col["format"]?.jsonPrimitive?.contentOrNull
                val bold = col["bold"]?.jsonPrimitive?.booleanOrNull ?: false
                // Columns with neither a format nor bold keep the default style and get no map
                // entry.
                if (format != null || bold) {
                    val style = wb.createCellStyle()
                    if (format != null) {
                        style.dataFormat = wb.createDataFormat().getFormat(format)
                    }
                    if (bold) {
                        val font = wb.createFont()
                        font.bold = true
                        style.setFont(font)
                    }
                    columnFormats[ci] = style
                }
            }
        }

        // Data rows
        val rows = sheetObj["rows"]?.jsonArray ?: JsonArray(emptyList())
        rows.forEachIndexed { ri, rowEl ->
            val excelRowIdx = ri + (if (columns.isNotEmpty()) 1 else 0)
            // With columns present, JSON row 0 lands in Excel row 1 below the header; without them
            // it lands in row 0.
            val row = sheet.createRow(excelRowIdx)
            // Each row must be a JSON array. Rows may be longer or shorter than the column list,
            // and cells past the last defined column get no column style.
            val values = rowEl.jsonArray
            values.forEachIndexed { ci, v ->
                val cell = row.createCell(ci)
                setCellValue(cell, v)
                columnFormats[ci]?.let { cell.cellStyle = it }
            }
        }

        // Formulas
        sheetObj["formulas"]?.jsonArray?.forEach { formulaEl ->
            val f = formulaEl.jsonObject
            // Entries missing either cell or formula are skipped rather than failing the sheet.
            val cellRef = f["cell"]?.jsonPrimitive?.contentOrNull ?: return@forEach
            val formula = f["formula"]?.jsonPrimitive?.contentOrNull ?: return@forEach

            // Parses an A1-style reference into zero-based indexes, so B10 becomes row 9, column
            // 1. If the row or cell does not exist yet it is created; if it already holds a data
            // value, the formula replaces it.
            val ref = CellReference(cellRef)
            val row = sheet.getRow(ref.row) ?: sheet.createRow(ref.row)
            val cell = row.getCell(ref.col.toInt()) ?: row.createCell(ref.col.toInt())

            // Strip leading '=' if present
            val formulaStr = if (formula.startsWith("=")) formula.substring(1) else formula
            // setCellFormula takes the formula without '=', so "=SUM(B2:B9)" is stored as
            // SUM(B2:B9). Nothing here evaluates it.
            cell.setCellFormula(formulaStr)

            // Optional bold + format
            val bold = f["bold"]?.jsonPrimitive?.booleanOrNull ?: false
            val fmt = f["format"]?.jsonPrimitive?.contentOrNull
                ?: columnFormats[ref.col.toInt()]?.let {
                    wb.createDataFormat().getFormat(wb.createDataFormat().getFormat(it.dataFormat).toString())
                    null
                }
            // Bold or an explicit format gets a fresh style. That style starts from the column's
            // number format, so a formula in a "#,##0" column keeps that format unless it is
            // overridden. Only the number format is copied from the column, not its font.
            if (bold || fmt != null) {
                val style = wb.createCellStyle()
                columnFormats[ref.col.toInt()]?.let { existing ->
                    style.dataFormat = existing.dataFormat
                }
                if (fmt != null) {
                    style.dataFormat = wb.createDataFormat().getFormat(fmt)
                }
                if (bold) {
                    val font = wb.createFont()
                    font.bold = true
                    style.setFont(font)
                }
                cell.cellStyle = style
            } else {
                // Without overrides, the cell reuses the column's style object itself.
                columnFormats[ref.col.toInt()]?.let { cell.cellStyle = it }
            }
        }

        // Charts
        sheetObj["charts"]?.jsonArray?.forEach { chartEl ->
            renderChart(sheet, chartEl.jsonObject)
        }

        // Conditional formatting
        sheetObj["conditional_formatting"]?.jsonArray?.forEach { cfEl ->
            renderConditionalFormatting(sheet, cfEl.jsonObject)
        }
    }

    /**
     * Quoted strings stay text even when they look numeric, so "007" keeps its zeros. Other
     * primitives are tried as a number first, then as a boolean. Arrays and objects are written as
     * their JSON text.
     */
    private fun setCellValue(cell: Cell, value: JsonElement) {
        when {
            value is JsonNull -> cell.setBlank()
            value is JsonPrimitive && value.isString -> cell.setCellValue(value.content)
            value is JsonPrimitive -> {
                val content = value.content
                // Unquoted JSON numbers parse as Double, so 25 is stored as 25.0. true and false
                // fail this parse and fall through to the strict boolean parse.
                val d = content.toDoubleOrNull()
                if (d != null) cell.setCellValue(d)
                else {
                    val b = content.toBooleanStrictOrNull()
                    if (b != null) cell.setCellValue(b)
                    else cell.setCellValue(content)
                }
            }
            else -> cell.setCellValue(value.toString())
        }
    }

    @Suppress("CognitiveComplexMethod")
    private fun buildHeaderStyle(wb: XSSFWorkbook, headerStyle: JsonObject?): XSSFCellStyle {
        val style = wb.createCellStyle()
        val font = wb.createFont()

        // With no header_style, the header is only bold, with no borders, fill or alignment.
        if (headerStyle == null) {
            // Default header style
            font.bold = true
            style.setFont(font)
            return style
        }

        // bold defaults to true when header_style exists but omits it.
        font.bold = headerStyle["bold"]?.jsonPrimitive?.booleanOrNull ?: true
        headerStyle["font_size"]?.jsonPrimitive?.intOrNull?.let {
            font.fontHeightInPoints = it.toShort()
        }
        headerStyle["font_color"]?.jsonPrimitive?.contentOrNull?.let {
            font.setColor(rgbColorFromHex(it))
        }
        style.setFont(font)

        headerStyle["bg_color"]?.jsonPrimitive?.contentOrNull?.let {
            style.setFillForegroundColor(rgbColorFromHex(it))
            // The foreground color only shows when a fill pattern is set, so SOLID_FOREGROUND
            // accompanies it.
            style.fillPattern = FillPatternType.SOLID_FOREGROUND
        }

        headerStyle["align"]?.jsonPrimitive?.contentOrNull?.lowercase()?.let {
            // Unrecognised align values leave the default alignment.
            when (it) {
                "center" -> style.alignment = HorizontalAlignment.CENTER
                "left" -> style.alignment = HorizontalAlignment.LEFT
                "right" -> style.alignment = HorizontalAlignment.RIGHT
            }
        }

        // Thin borders on all four sides apply only when header_style is present, because the null
        // case returned earlier.
        style.borderBottom = BorderStyle.THIN
        style.borderTop = BorderStyle.THIN
        style.borderLeft = BorderStyle.THIN
        style.borderRight = BorderStyle.THIN

        return style
    }

    /**
     * Compares only the first six hex digits after an optional '#', ignoring case, so "#d9e1f2"
     * and "D9E1F2FF" map to the same color. Any unlisted color falls back to GREY_25_PERCENT
     * instead of failing.
     */
    private fun rgbColorFromHex(hex: String): Short {
        // Simple palette mapping of common hex colors to indexed colors
        val clean = hex.removePrefix("#").uppercase()
        return when {
            clean.startsWith("D9E1F2") -> IndexedColors.PALE_BLUE.index
            clean.startsWith("FFC7CE") -> IndexedColors.ROSE.index
            clean.startsWith("FFEB9C") -> IndexedColors.LIGHT_YELLOW.index
            clean.startsWith("C6EFCE") -> IndexedColors.LIGHT_GREEN.index
            clean.startsWith("1F4E78") -> IndexedColors.DARK_BLUE.index
            clean.startsWith("FFFFFF") -> IndexedColors.WHITE.index
            clean.startsWith("000000") -> IndexedColors.BLACK.index
            clean.startsWith("666666") -> IndexedColors.GREY_50_PERCENT.index
            else -> IndexedColors.GREY_25_PERCENT.index
        }
    }

    @Suppress("CognitiveComplexMethod")
    private fun renderChart(sheet: Sheet, chartObj: JsonObject) {
        val type = chartObj["type"]?.jsonPrimitive?.contentOrNull ?: "bar"
        val title = chartObj["title"]?.jsonPrimitive?.contentOrNull ?: ""
        val position = chartObj["position"]?.jsonPrimitive?.contentOrNull ?: "F2"
        // A chart without data_range is skipped. Type, title, position and size all have defaults.
        val dataRangeStr = chartObj["data_range"]?.jsonPrimitive?.contentOrNull ?: return

        val sizeObj = chartObj["size"]?.jsonObject
        val widthCols = sizeObj?.get("width")?.jsonPrimitive?.intOrNull ?: 10
        val heightRows = sizeObj?.get("height")?.jsonPrimitive?.intOrNull ?: 10

        // The drawing and chart calls below need an XSSF sheet; any other sheet type is skipped
        // without error.
        val xssfSheet = sheet as? XSSFSheet ?: return
        val drawing = xssfSheet.createDrawingPatriarch()

        // Parse position (e.g. "F2" → col 5, row 1)
        val startRef = CellReference(position)
        // The anchor runs from the position cell across widthCols columns and down heightRows
        // rows. For example, E2 with width 10 and height 15 covers columns 4 to 14 and rows 1 to
        // 16.
        val anchor = drawing.createAnchor(
            0, 0, 0, 0,
            startRef.col.toInt(), startRef.row,
            startRef.col.toInt() + widthCols, startRef.row + heightRows
        )

        val chart = drawing.createChart(anchor)
        chart.setTitleText(title)
        chart.setTitleOverlay(false)

        // Parse data range (e.g. "A1:C9" → 2 series, rows 1-8)
        val range = CellRangeAddress.valueOf(dataRangeStr)
        // The range's first row is treated as the header and its first column as the categories,
        // so data starts at firstRow + 1.
        val firstRow = range.firstRow
        val lastRow = range.lastRow
        val firstCol = range.firstColumn
        val lastCol = range.lastColumn

        // Categories come from the first column of the range
        val categoriesSource = XDDFDataSourcesFactory.fromStringCellRange(
            xssfSheet, CellRangeAddress(firstRow + 1, lastRow, firstCol, firstCol)
        )

        // A pie chart plots only the column right after the category column and needs no axes;
        // further columns in the range are ignored.
        if (type.lowercase() == "pie") {
            val pie = chart.createData(ChartTypes.PIE, null, null)
            // Category = first column, value = second column
            val valuesSource = XDDFDataSourcesFactory.fromNumericCellRange(
                xssfSheet, CellRangeAddress(firstRow + 1, lastRow, firstCol + 1, firstCol + 1)
            )
            pie.addSeries(categoriesSource, valuesSource)
            chart.plot(pie)
        } else {
            val categoryAxis = chart.createCategoryAxis(AxisPosition.BOTTOM)
            val valueAxis = chart.createValueAxis(AxisPosition.LEFT)
            valueAxis.setCrosses(AxisCrosses.AUTO_ZERO)

            // Any unknown type falls back to a bar chart.
            val chartType = when (type.lowercase()) {
                "line" -> ChartTypes.LINE
                "bar", "column" -> ChartTypes.BAR
                else -> ChartTypes.BAR
            }

            val chartData = chart.createData(chartType, categoryAxis, valueAxis)
            // Direction COL draws vertical bars.
            if (chartType == ChartTypes.BAR) {
                (chartData as XDDFBarChartData).setBarDirection(BarDirection.COL)
            }

            // Add series for each column except category (firstCol)
            for (col in (firstCol + 1)..lastCol) {
                // Each value column becomes one series over the same category rows. For A1:C9 the
                // categories are A2:A9 and the series are B2:B9 and C2:C9.
                val valuesSource = XDDFDataSourcesFactory.fromNumericCellRange(
                    xssfSheet, CellRangeAddress(firstRow + 1, lastRow, col, col)
                )
                val series = chartData.addSeries(categoriesSource, valuesSource)
                // Set title from header row
                val headerCell = xssfSheet.getRow(firstRow)?.getCell(col)
                // The series title is the text form of the header cell; a missing row or cell
                // leaves the series untitled.
                if (headerCell != null) {
                    series.setTitle(headerCell.toString(), null)
                }
            }

            chart.plot(chartData)
        }
    }

    private fun renderConditionalFormatting(sheet: Sheet, cfObj: JsonObject) {
        // Entries without a range are skipped, and the type defaults to color_scale.
        val rangeStr = cfObj["range"]?.jsonPrimitive?.contentOrNull ?: return
        val type = cfObj["type"]?.jsonPrimitive?.contentOrNull ?: "color_scale"

        val xssfSheet = sheet as? XSSFSheet ?: return
        val scf = xssfSheet.sheetConditionalFormatting

        // Only color_scale is handled; any other type adds nothing.
        if (type.lowercase() == "color_scale") {
            val rule = scf.createConditionalFormattingColorScaleRule()
            val scale = rule.colorScaleFormatting
            // The thresholds and colors arrays are sized by this call, so it must come before they
            // are indexed below.
            scale.setNumControlPoints(3)

            // Min (red) → midpoint (yellow) → max (green)
            scale.thresholds[0].setRangeType(ConditionalFormattingThreshold.RangeType.MIN)
            scale.thresholds[1].setRangeType(ConditionalFormattingThreshold.RangeType.PERCENTILE)
            scale.thresholds[1].setValue(50.0)
            scale.thresholds[2].setRangeType(ConditionalFormattingThreshold.RangeType.MAX)

            val colors = scale.colors
            colors[0].setARGBHex("FFFFC7CE")
            colors[1].setARGBHex("FFFFEB9C")
            colors[2].setARGBHex("FF63BE7B")

            // The range string, such as B2:B9, is parsed into a single region, and the rule
            // applies to that region only.
            val range = arrayOf(CellRangeAddress.valueOf(rangeStr))
            scf.addConditionalFormatting(range, rule)
        }
    }
}
