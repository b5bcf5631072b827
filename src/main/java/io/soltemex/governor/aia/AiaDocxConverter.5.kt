package io.soltemex.governor.aia

import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.jsoup.nodes.Element

object AiaDocxConverter {

    // ═══════════════════════════
    //  테이블
    // ═══════════════════════════

    private fun renderTable(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        val tableEl = if (el.tagName() == "table") el else el.selectFirst("table") ?: return
        val thead = tableEl.selectFirst("thead")
        val tbody = tableEl.selectFirst("tbody") ?: tableEl
        // Without a thead there is no header row, and every tr becomes data.
        val headerCells = thead?.select("th")?.takeIf { it.isNotEmpty() }
            ?: thead?.select("td")

        // When there is no tbody, select walks the whole table, so rows sitting directly in thead
        // are dropped here to avoid rendering them twice.
        val dataRows = tbody.select("tr").filter { it.parent()?.tagName() != "thead" }
        // Column count is the larger of the header width and the widest row, so shorter rows leave
        // their trailing cells empty.
        val colCount = maxOf(headerCells?.size ?: 0, dataRows.maxOfOrNull { it.select("td,th").size } ?: 0)
        if (colCount == 0) return
        val totalRows = (if (headerCells != null) 1 else 0) + dataRows.size
        if (totalRows == 0) return

        // 1. 컬럼 너비 계산 — CJK 2배 가중치 + 최소 너비 보장
        val maxWidth = 9026 // 콘텐츠 영역 너비 (twips)
        // Each column gets at least a third of an equal share. With 3 columns that is 9026 / 9 =
        // 1002 twips.
        val minColWidth = maxWidth / (colCount * 3) // 최소 폭
        val rawLens = (0 until colCount).map { ci ->
            val hLen = headerCells?.getOrNull(ci)?.text()?.sumOf { if (it.code > 0x2E80) 2.0 else 1.0 } ?: 0.0
            val dLen = dataRows.maxOfOrNull { row ->
                row.select("td,th").getOrNull(ci)?.text()?.sumOf { if (it.code > 0x2E80) 2.0 else 1.0 } ?: 0.0
            } ?: 0.0
            maxOf(hLen, dLen, 4.0).coerceAtMost(40.0)
        }
        val rawTotal = rawLens.sum()
        val raw = rawLens.map { maxOf((it / rawTotal * maxWidth).toInt(), minColWidth) }
        // 합이 maxWidth가 되도록 비율 재조정, 나머지는 마지막 컬럼에 더함
        val widths = raw.map { it * maxWidth / raw.sum() }.toMutableList()
        widths[widths.lastIndex] = widths.last() + (maxWidth - widths.sum())

        // 2. 테이블 생성
        val table = xwpf.createTable(totalRows, colCount)
        removeTableBorders(table)
        tableColumns(table, widths)

        val lc = lineColor(palette)
        val bs = table.ctTbl.tblPr.tblBorders
        setBorder(bs.top, Bd(6, lc))
        setBorder(bs.bottom, Bd(6, lc))
        setBorder(bs.left, Bd(6, lc))
        setBorder(bs.right, Bd(6, lc))
        setBorder(bs.insideH, Bd(4, lc))
        // Inner vertical lines are left off, so only horizontal rules separate cells.
        setBorder(bs.insideV, null)

        var rowIdx = 0

        // 3. 헤더 행
        if (headerCells != null) {
            val hRow = table.getRow(rowIdx++)
            // The header row repeats at the top of each page the table spans.
            hRow.setRepeatHeader(true)
            noSplit(hRow)
            for (ci in 0 until colCount) {
                val tc = hRow.getCell(ci)
                tc.setText("") // 스타일 적용 전 초기화
                tc.setColor(headFill(palette))
                cellMargins(tc, 110, 200, 110, 200) // 헤더 행간 compact
                cellVAlign(tc, XWPFTableCell.XWPFVertAlign.CENTER)
                headerCells.getOrNull(ci)?.let { cell ->
                    val run = tc.paragraphs.first().createRun()
                    run.setText(cell.text())
                    run.setBold(true); run.setFontSize(8)
                    run.setColor(palette.textSecondary)
                    run.setFontFamily("맑은 고딕")
                    run.setCharacterSpacing(10) // 0.5pt 자간
                }
                tightParas(tc) // 헤더 셀 단락 간격 compact
            }
        }

        // 4. 데이터 행
        for (dataRow in dataRows) {
            val cells = dataRow.select("td,th")
            val tRow = table.getRow(rowIdx++)
            noSplit(tRow)
            for (ci in 0 until colCount) {
                val tc = tRow.getCell(ci)
                tc.setText("") // 스타일 적용 전 기존 텍스트 초기화
                cellMargins(tc, 120, 200, 120, 200)
                cellVAlign(tc, XWPFTableCell.XWPFVertAlign.TOP)

                cells.getOrNull(ci)?.let { cell ->
                    val para = tc.paragraphs.first()
                    renderInlineContent(para, cell, palette, ci == 0, false)
                    for (r in para.runs) {
                        // Superscript runs keep the size and color set by inline rendering.
                        if (r.verticalAlignment?.toString() != "superscript") {
                            r.setFontSize(9) // 본문 11 → 테이블 9pt
                            // A color already set by inline rendering is kept. Otherwise the first
                            // column uses the main text color and the others use the secondary
                            // color.
                            val color = r.color ?: if (ci == 0) palette.textColor else palette.textSecondary
                            r.setColor(color)
                        }
                    }
                }
                tightParas(tc)
            }
        }

        // 작은 테이블(30행 이하)은 페이지 분할 방지
        if (totalRows <= 30) {
            // Keep-with-next goes on every row except the last, so the table stays together
            // without being chained to the spacer after it.
            for (r in table.rows.dropLast(1)) { for (c in r.tableCells) { c.paragraphs.forEach { it.setKeepNext(true) } } }
        }

        addSpacer(xwpf)
    }

    // ═══════════════════════════
    //  블록 인용 (accent 좌측 테두리)
    // ═══════════════════════════

    private fun renderQuote(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        val text = el.text().trim()
        if (text.isEmpty()) return
        val table = xwpf.createTable(1, 1)
        removeTableBorders(table)
        // Uses the same content width as tables.
        tableColumns(table, listOf(9026))
        val cell = table.getRow(0).getCell(0)
        cell.setText("") // 스타일 적용 전 초기화
        cellBorders(cell, null, Bd(24, palette.accent), null, null) // 3pt accent
        cellMargins(cell, 120, 280, 120, 200)
        val run = cell.paragraphs.first().createRun()
        run.setText(text)
        run.setItalic(true)
        run.setFontSize(11)
        run.setColor(palette.textSecondary)
        run.setFontFamily("맑은 고딕")
        tightParas(cell) // 인용 단락 간격 compact
        addSpacer(xwpf)
    }

    private fun renderHighlightBox(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        el.selectFirst("h3")?.let { renderSubheading(xwpf, it, palette) }
        el.select("p").forEach { renderParagraph(xwpf, it, palette) }
    }

    private fun renderList(xwpf: XWPFDocument, el: Element, palette: ThemePalette) {
        val isOrdered = el.tagName() == "ol"
        el.select("li").forEachIndexed { idx, li ->
            val p = xwpf.createParagraph()
            p.indentationLeft = 720 // 0.5인치 들여쓰기
            p.spacingAfter = 40 // 2pt간격

            val run = p.createRun()
            val prefix = if (isOrdered) "${idx + 1}. " else "• "
            run.setText(prefix + li.text())
            run.setFontSize(11)
            run.setFontFamily("맑은 고딕")
        }
    }

}
