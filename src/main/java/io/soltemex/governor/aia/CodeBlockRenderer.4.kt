package io.soltemex.governor.aia

import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.poi.util.Units
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.jsoup.nodes.Element

object CodeBlockRenderer {
    // Full usable page width in twips
    private const val limit = 9026

    private enum class TokenType {
        NORMAL,
        KEYWORD,
        COMMENT,
        STRING,
        NUMBER,
        PREPROCESSOR,
    }

    // HTML 표 → Word 표: 바깥 테두리, 음영 헤더 행(반복), 내용 길이에 따른 열 너비
    private fun renderTable(document: XWPFDocument, element: Element, palette: Palette) {
        val table = if (element.tagName() == "table") element else element.selectFirst("table") ?: return

        val thead = table.selectFirst("thead")
        val tbody = table.selectFirst("tbody") ?: table

        // A thead with no th cells falls back to its td cells.
        val headerCells = thead?.let { it.select("th").ifEmpty { it.select("td") } }?.toList()
        // When there is no tbody, tbody is the table itself and select() is recursive. Header rows
        // would then be counted twice without this filter.
        val bodyRows = tbody.select("tr").filter { it.parent()?.tagName() != "thead" }

        val colCount = maxOf(
            headerCells?.size ?: 0,
            bodyRows.maxOfOrNull { it.select("td,th").size } ?: 0,
        )
        // An empty table produces nothing, not even the spacer.
        if (colCount == 0) return

        val rowCount = (if (headerCells != null) 1 else 0) + bodyRows.size
        if (rowCount == 0) return

        val widths = (0 until colCount).map { col ->
            val allTexts = listOfNotNull(headerCells?.getOrNull(col)?.text()) +
                    bodyRows.mapNotNull { it.select("td,th").getOrNull(col)?.text() }
            // Characters above U+2E80 (CJK and wider) count double, and each column is clamped to
            // 4..40 units, so one long cell cannot starve the others. For example, "이름" gives 4
            // and "id" is raised to 4.
            allTexts.maxOfOrNull { it.sumOf { c -> if (c.code > 0x2E80) 2.0 else 1.0 } }?.coerceIn(4.0, 40.0) ?: 4.0
        }
        val totalW = widths.sum()
        // Every column gets at least a third of an even share. With 3 columns that is 9026 / 9 =
        // 1002 twips.
        val minCol = limit / (colCount * 3)
        val percents = widths.map { maxOf((it / totalW * limit).toInt(), minCol) }
        // Integer division here and above can lose twips. The last column takes the remainder so
        // the sum is exactly the page width. For example, weights 10/20/30 give 1504, 3008 and
        // 4513, which sum to 9025, so the last column becomes 4514.
        val finalWidths = percents.map { it * limit / percents.sum() }.toMutableList()
        finalWidths[finalWidths.lastIndex] += limit - finalWidths.sum()

        val t = document.createTable(rowCount, colCount)
        applyNoBorders(t)
        applyColumnWidths(t, finalWidths)

        // ── 바깥 테두리 + 가로 안쪽 선 (세로 안쪽 선 없음) ──
        val br = blendAccent(palette)
        val tblBorders = t.ctTbl.tblPr.tblBorders
        applyBorder(tblBorders.top, BorderSpec(sz = 6, color = br))
        applyBorder(tblBorders.bottom, BorderSpec(sz = 6, color = br))
        applyBorder(tblBorders.left, BorderSpec(sz = 6, color = br))
        applyBorder(tblBorders.right, BorderSpec(sz = 6, color = br))
        applyBorder(tblBorders.insideH, BorderSpec(sz = 4, color = br))
        // Passing null leaves no vertical lines between columns.
        applyBorder(tblBorders.insideV, null)

        var ri = 0

        if (headerCells != null) {
            val headerRow = t.getRow(ri)
            headerRow.setRepeatHeader(true)
            preventRowSplit(headerRow)
            for (ci in 0 until colCount) {
                val cell = headerRow.getCell(ci)
                cell.setText("")
                cell.color = blendFaint(palette)
                applyCellMargins(cell, top = 110, left = 200, bottom = 110, right = 200)
                setCellAlignment(cell, XWPFTableCell.XWPFVertAlign.CENTER)
                headerCells.getOrNull(ci)?.let { th ->
                    val para = cell.paragraphs.first()
                    val run = para.createRun()
                    run.setText(th.text()); run.isBold = true
                    run.fontSize = 8; run.color = palette.textSecondary
                    run.fontFamily = "맑은 고딕"; run.characterSpacing = 10
                }
                applyCellSpacing(cell)
            }
            ri++
        }

        // ── Body: 데이터 행 ──
        for (row in bodyRows) {
            val bCells = row.select("td,th")
            val dataRow = t.getRow(ri)
            preventRowSplit(dataRow)

            for (ci in 0 until colCount) {
                val cell = dataRow.getCell(ci)
                cell.setText("")
                applyCellMargins(cell, top = 120, left = 200, bottom = 120, right = 200)
                setCellAlignment(cell, XWPFTableCell.XWPFVertAlign.TOP)

                bCells.getOrNull(ci)?.let { dc ->
                    val para = cell.paragraphs.first()
                    appendRuns(para, dc, palette, isKey = ci == 0, bodyText = false) // 인라인 서식 보존
                    para.runs.forEach { r ->
                        if (r.verticalAlignment?.toString() != "superscript") {
                            r.fontSize = 9
                            // A colour already set by inline formatting wins. Only uncoloured runs
                            // get the column default.
                            r.color = r.color ?: if (ci == 0) palette.textColor else palette.textSecondary
                        }
                    }
                }
                applyCellSpacing(cell)
            }
            ri++
        }

        // 짧은 표(30행 이하)는 한 페이지에 모이도록 keepNext 설정
        if (rowCount <= 30) {
            // Every row except the last is kept with the next one. The table then holds together
            // without being chained to whatever follows it.
            t.rows.dropLast(1)
                .flatMap { it.tableCells }
                .flatMap { it.paragraphs }
                .forEach { it.setKeepNext(true) }
        }
        addSpacer(document)
    }

    // 단일 셀 박스: 왼쪽에 굵은 accent 선, 기울임 본문
    private fun renderNote(document: XWPFDocument, element: Element, palette: Palette) {
        val text = element.text().trim()
        if (text.isEmpty()) return

        val table = document.createTable(1, 1)
        applyNoBorders(table)
        applyColumnWidths(table, listOf(limit))

        val cell = table.getRow(0).getCell(0)
        cell.setText("")
        // Only the left edge gets a border. Its size is in eighths of a point, so 24 is 3 pt.
        applyCellBorders(cell, null, BorderSpec(sz = 24, color = palette.accent), null, null)
        applyCellMargins(cell, top = 120, left = 280, bottom = 120, right = 200)

        val para = cell.paragraphs.first()
        val run = para.createRun()
        run.setText(text)
        run.isItalic = true
        run.fontSize = 11; run.color = palette.textSecondary; run.fontFamily = "맑은 고딕"

        applyCellSpacing(cell)
        addSpacer(document)
    }

    private fun renderSection2(document: XWPFDocument, element: Element, palette: Palette) {
        element.selectFirst("h3")?.let { renderHeading(document, it, palette) }
        element.select("p").forEach { renderParagraph(document, it, palette) }
    }

    private fun renderList(document: XWPFDocument, element: Element, palette: Palette) {
        val isOl = element.tagName() == "ol"
        element.select("li").forEachIndexed { idx, li ->
            val para = document.createParagraph()
            para.indentationLeft = 720; para.spacingAfter = 40
            val run = para.createRun()
            run.setText((if (isOl) "${idx + 1}. " else "• ") + li.text())
            run.fontSize = 11; run.fontFamily = "맑은 고딕"
        }
    }

    // base64 data URI 이미지 삽입: 가운데 정렬, 최대 너비 560px
    private fun insertImage(document: XWPFDocument, imgElement: Element) {
        val src = imgElement.attr("src")
        if (!src.startsWith("data:image/")) return

        // A malformed URI, bad base64 or a POI failure drops the image without touching the rest
        // of the document.
        try {
            val semi = src.indexOf(";base64,")
            if (semi < 0) return
            // "data:image/" is 11 characters, so this is just the subtype, such as "png".
            val mimeType = src.substring(11, semi)
            // 8 skips the ";base64," marker itself.
            val data = Base64.getDecoder().decode(src.substring(semi + 8))

            // Any subtype not matched here is embedded as PNG.
            val fmt = when {
                mimeType.contains("jpeg") || mimeType.contains("jpg") -> XWPFDocument.PICTURE_TYPE_JPEG
                mimeType.contains("gif") -> XWPFDocument.PICTURE_TYPE_GIF
                else -> XWPFDocument.PICTURE_TYPE_PNG
            }

            // ── 비율 보존: 원비율 사용, 읽기 실패 시 560×315 ──
            val maxW = 560
            val (w, h) = try {
                val img = ImageIO.read(ByteArrayInputStream(data))
                // ImageIO returns null for formats it cannot read. That case gets the fallback
                // size.
                if (img != null && img.width > 0) {
                    // Images are only scaled down, never up. For example, 1120×630 becomes
                    // 560×315.
                    val scaledW = minOf(img.width, maxW)
                    val scaledH = (img.height.toDouble() * scaledW / img.width).toInt()
                    scaledW to scaledH
                } else maxW to 315 // 폴백: 16:9
            } catch (_: Exception) { maxW to 315 }

            val p = document.createParagraph()
            p.alignment = ParagraphAlignment.CENTER
            p.spacingAfter = 120
            val run = p.createRun()
            // A fresh stream is needed because ImageIO has already consumed the first one.
            ByteArrayInputStream(data).use { stream ->
                run.addPicture(
                    stream, fmt, "image",
                    Units.pixelToEMU(w), Units.pixelToEMU(h),
                )
            }
        } catch (_: Exception) { /* 이미지 삽입 실패 — skip */ }
    }
}
