package io.soltemex.plugins.spreadsheet

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.ss.util.CellReference
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/**
 * ExcelCellFiller — 다중 셀 채움.
 *
 * 한 워크북에 여러 셀을 한 번의 파일 I/O 로 채우고 formula 즉시 평가.
 *
 * ── API ──
 *
 * ```
 * ExcelCellFiller.fill(srcPath, outPath, cells)
 *   cells: JsonArray, 각 항목은 다음 형태 중 하나:
 *     (A) {"sheet":"...", "cell":"L23", "value":6000000}
 *     (B) {"sheet":"...", "cell":"L538", "formula":"=L23+L412"}
 *     (C) {"sheet":"...", "range":"C33:F33", "values":[14000,13500,15000,18000]}
 *     (D) {"sheet":"...", "range":"C33:F42", "values_2d":[[14000,13500,...],[...]]}
 *     (E) {"sheet":"...", "label":"...", "value":... } 또는 "formula":"..." → label 셀 오른쪽 칸에 기록
 *   sheet 미지정 시 첫 sheet 사용. range 는 시작점부터 채우고 범위를 넘는 값은 무시.
 * ```
 *
 * ── 처리 원리 ──
 *
 *  1. FileInputStream → XSSFWorkbook (원본 .xlsx)
 *  2. cells loop:
 *      - sheet 미지정 시 워크북 첫 sheet
 *      - label/cell/range 따라 좌표 결정
 *      - formula 가 있으면 setCellFormula, 없으면 value 의 타입 자동 감지
 *        (Number → setCellValue(double), String → setCellValue(string), null → blank)
 *  3. workbook.creationHelper.createFormulaEvaluator().evaluateAll() → formula 셀 캐시값 즉시 계산
 *  4. FileOutputStream 으로 outPath 저장
 *  5. workbook.close()
 */
object ExcelCellFiller {

    data class FillResult(
        val cellsWritten: Int,
        val formulasWritten: Int,
        val sheetsTouched: List<String>,
        val outPath: String,
        val outSize: Long
    )

    /**
     * All entries are applied in memory and the file is written only after every entry succeeds,
     * so any bad entry throws before outPath is created or overwritten.
     */
    fun fill(srcPath: String, outPath: String, cells: JsonArray): FillResult {
        val src = File(srcPath)
        /**
         * Empty files are rejected here so POI never has to parse a zero-length package.
         */
        require(src.exists()) { "Source file not found: $srcPath" }
        require(src.length() > 0) { "Source file is empty: $srcPath" }

        /**
         * The input stream closes once the workbook is built, so a source file that is missing or
         * empty fails before this point.
         */
        val wb = FileInputStream(src).use { fis -> XSSFWorkbook(fis) }
        try {
            var cellsWritten = 0
            var formulasWritten = 0
            val sheetsSet = LinkedHashSet<String>()

            // Entries run in array order, so a later entry that targets the same cell overwrites
            // an earlier one.
            for (entry in cells) {
                val obj = entry.jsonObject

                // ── Resolve sheet ──
                val sheetName = obj["sheet"]?.jsonPrimitive?.contentOrNull
                // getSheetAt(0) throws if the workbook has no sheets.
                val sheet: Sheet = if (sheetName == null) {
                    wb.getSheetAt(0)
                } else {
                    wb.getSheet(sheetName) ?: throw IllegalArgumentException(
                        "Sheet not found: $sheetName"
                    )
                }
                // Insertion order is kept and duplicates collapse, so sheetsTouched lists each
                // sheet once, in first-use order.
                sheetsSet.add(sheet.sheetName)

                val cellAddr = obj["cell"]?.jsonPrimitive?.contentOrNull
                val rangeAddr = obj["range"]?.jsonPrimitive?.contentOrNull

                // ── Label-anchor mode ──
                // {"sheet": "...", "label": "...", "value": ...}
                //   → find the label cell on the same sheet → write to (label_row, label_col + 1)
                // {"sheet": "...", "label": "...", "formula": "..."}
                //   → same anchor logic for formula.
                val labelText = obj["label"]?.jsonPrimitive?.contentOrNull
                // Label mode is checked first and ends with continue, so 'cell' and 'range' on the
                // same entry are ignored.
                if (labelText != null) {
                    val anchor = findLabelCell(sheet, labelText)
                        ?: throw IllegalArgumentException(
                            "Label '$labelText' not found in sheet '${sheet.sheetName}'"
                        )
                    val targetRow = anchor.rowIndex
                    // Always the cell directly to the right; its existing content is overwritten.
                    val targetCol = anchor.columnIndex + 1
                    val row = sheet.getRow(targetRow) ?: sheet.createRow(targetRow)
                    val target = row.getCell(targetCol) ?: row.createCell(targetCol)
                    val formula = obj["formula"]?.jsonPrimitive?.contentOrNull
                    if (formula != null) {
                        // POI's setCellFormula expects no leading '=', and removePrefix strips
                        // only one.
                        target.cellFormula = formula.removePrefix("=")
                        formulasWritten++
                    } else {
                        val v = obj["value"] ?: throw IllegalArgumentException(
                            "label '$labelText' requires 'value' or 'formula'"
                        )
                        writeValue(target, v)
                        cellsWritten++
                    }
                    continue
                }

                when {
                    // When both 'cell' and 'range' are present, 'cell' wins.
                    cellAddr != null -> {
                        // Mode 1 + 2: single cell
                        val ref = CellReference(cellAddr)
                        val row = sheet.getRow(ref.row) ?: sheet.createRow(ref.row)
                        val target = row.getCell(ref.col.toInt()) ?: row.createCell(ref.col.toInt())

                        val formula = obj["formula"]?.jsonPrimitive?.contentOrNull
                        if (formula != null) {
                            target.cellFormula = formula.removePrefix("=")
                            formulasWritten++
                        } else {
                            val v = obj["value"] ?: throw IllegalArgumentException(
                                "cell '$cellAddr' requires 'value' or 'formula'"
                            )
                            writeValue(target, v)
                            cellsWritten++
                        }
                    }

                    rangeAddr != null -> {
                        // Mode 3 + 4: range with values_2d or values
                        val r = CellRangeAddress.valueOf(rangeAddr)
                        val values2d = obj["values_2d"]?.jsonArray
                        val values1d = obj["values"]?.jsonArray

                        // When both are present, 'values_2d' wins and 'values' is ignored.
                        if (values2d != null) {
                            for ((rIdx, rowVals) in values2d.withIndex()) {
                                val rowVec = rowVals.jsonArray
                                val sheetRow = r.firstRow + rIdx
                                // Extra rows and columns beyond the range are dropped; short rows
                                // leave the remaining cells untouched.
                                if (sheetRow > r.lastRow) break
                                val row = sheet.getRow(sheetRow) ?: sheet.createRow(sheetRow)
                                for ((cIdx, v) in rowVec.withIndex()) {
                                    val sheetCol = r.firstColumn + cIdx
                                    if (sheetCol > r.lastColumn) break
                                    val target = row.getCell(sheetCol) ?: row.createCell(sheetCol)
                                    writeValue(target, v)
                                    cellsWritten++
                                }
                            }
                        } else if (values1d != null) {
                            // 1D: a single-column range walks top-down, otherwise left-to-right along the first row
                            val isVertical = (r.firstColumn == r.lastColumn)
                            // A single-cell range counts as vertical and takes only the first
                            // value.
                            if (isVertical) {
                                // Vertical column range
                                for ((i, v) in values1d.withIndex()) {
                                    val rIdx = r.firstRow + i
                                    if (rIdx > r.lastRow) break
                                    val row = sheet.getRow(rIdx) ?: sheet.createRow(rIdx)
                                    val target = row.getCell(r.firstColumn) ?: row.createCell(r.firstColumn)
                                    writeValue(target, v)
                                    cellsWritten++
                                }
                            } else {
                                // Horizontal row range
                                val row = sheet.getRow(r.firstRow) ?: sheet.createRow(r.firstRow)
                                for ((i, v) in values1d.withIndex()) {
                                    val cIdx = r.firstColumn + i
                                    if (cIdx > r.lastColumn) break
                                    val target = row.getCell(cIdx) ?: row.createCell(cIdx)
                                    writeValue(target, v)
                                    cellsWritten++
                                }
                            }
                        } else {
                            throw IllegalArgumentException(
                                "range '$rangeAddr' requires 'values' (1D) or 'values_2d' (2D)"
                            )
                        }
                    }

                    else -> throw IllegalArgumentException(
                        "Each cells entry requires 'cell', 'range', or 'label'"
                    )
                }
            }

            // ── Evaluate formulas + save ──
            // Evaluate now so formula cells carry cached values in the saved file.
            wb.creationHelper.createFormulaEvaluator().evaluateAll()

            // Create parent dirs if missing.
            val outFile = File(outPath)
            // A bare file name has no parent and writes to the working directory; if mkdirs fails,
            // the stream constructor throws.
            outFile.parentFile?.mkdirs()
            // Truncates any existing file at outPath.
            FileOutputStream(outFile).use { wb.write(it) }

            // The size is read after the stream is closed, so it reflects the fully written file.
            return FillResult(
                cellsWritten = cellsWritten,
                formulasWritten = formulasWritten,
                sheetsTouched = sheetsSet.toList(),
                outPath = outPath,
                outSize = File(outPath).length()
            )
        } finally {
            // Runs on every path, including validation failures thrown mid-loop.
            wb.close()
        }
    }

    /**
     * Linear scan: first cell whose STRING (or formula string) value matches
     * [label] exactly after trim. Returns the cell or null.
     */
    private fun findLabelCell(sheet: Sheet, label: String): Cell? {
        // Case-sensitive exact match after trimming both sides; the scan is row-major, so the
        // first match wins.
        val target = label.trim()
        for (row in sheet) {
            for (cell in row) {
                // stringCellValue throws on a formula cell whose cached result is not text; such
                // cells count as non-matches.
                val cv = runCatching {
                    when (cell.cellType) {
                        org.apache.poi.ss.usermodel.CellType.STRING -> cell.stringCellValue
                        org.apache.poi.ss.usermodel.CellType.FORMULA -> cell.stringCellValue
                        else -> null
                    }
                }.getOrNull()
                if (cv?.trim() == target) return cell
            }
        }
        return null
    }

    /**
     * Quoted numeric text becomes a number, JSON booleans stay booleans, null blanks the cell, and
     * objects or arrays are stored as their JSON text.
     */
    private fun writeValue(cell: Cell, v: JsonElement) {
        when (v) {
            is JsonNull -> cell.setBlank()
            is JsonPrimitive -> {
                if (v.isString) {
                    // Numeric-looking strings are written as numbers
                    val s = v.content
                    val asDouble = s.toDoubleOrNull()
                    // Long is tried first: "007" becomes 7.0 and loses its leading zeros, while
                    // "12.50" falls through to 12.5.
                    val asLong = s.toLongOrNull()
                    when {
                        asLong != null -> cell.setCellValue(asLong.toDouble())
                        asDouble != null -> cell.setCellValue(asDouble)
                        else -> cell.setCellValue(s)
                    }
                } else {
                    val b = v.booleanOrNull
                    val l = v.longOrNull
                    val d = v.doubleOrNull
                    when {
                        b != null -> cell.setCellValue(b)
                        // Longs beyond 2^53 lose precision in this conversion.
                        l != null -> cell.setCellValue(l.toDouble())  // POI writes doubles
                        d != null -> cell.setCellValue(d)
                        else -> cell.setCellValue(v.content)
                    }
                }
            }
            else -> {
                // Nested JSON object/array — write as text representation
                cell.setCellValue(v.toString())
            }
        }
    }
}
