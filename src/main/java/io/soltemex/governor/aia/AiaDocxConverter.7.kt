package io.soltemex.governor.aia

import java.math.BigInteger
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTable
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.apache.poi.xwpf.usermodel.XWPFTableRow
import org.jsoup.nodes.Element
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblLayoutType
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth

object AiaDocxConverter {

    private val KEYWORDS_C: Set<String>

    private val KEYWORDS_PY: Set<String>

    private val KEYWORDS_JS: Set<String>

    private val KEYWORDS_BASH: Set<String>

    private val KEYWORDS_CMAKE: Set<String>

    private enum class TokenType {
        NORMAL, KEYWORD, COMMENT, STRING, NUMBER, PREPROCESSOR
    }

    /**
     * Sets a fixed layout and writes every width in DXA, both on the table and on each cell, so
     * Word keeps these column widths instead of sizing columns to their content.
     */
    private fun tableColumns(table: XWPFTable, widths: List<Int>) {
        val tblPr = table.ctTbl.tblPr ?: table.ctTbl.addNewTblPr()
        (tblPr.tblLayout ?: tblPr.addNewTblLayout()).setType(STTblLayoutType.FIXED)
        (tblPr.tblW ?: tblPr.addNewTblW()).apply {
            w = BigInteger.valueOf(widths.sum().toLong())
            type = STTblWidth.DXA
        }
        val grid = table.ctTbl.tblGrid ?: table.ctTbl.addNewTblGrid()
        // Clears existing gridCol entries first so the grid ends up with exactly one column per
        // entry in widths.
        while (grid.sizeOfGridColArray() > 0) grid.removeGridCol(0)
        widths.forEach { it ->
            grid.addNewGridCol().w = BigInteger.valueOf(it.toLong())
        }
        for (row in table.rows) {
            // Cells past the end of widths keep whatever width they already had.
            row.tableCells.forEachIndexed { i, c ->
                if (i < widths.size) {
                    val tcPr = c.ctTc.tcPr ?: c.ctTc.addNewTcPr()
                    (tcPr.tcW ?: tcPr.addNewTcW()).apply {
                        w = BigInteger.valueOf(widths[i].toLong())
                        type = STTblWidth.DXA
                    }
                }
            }
        }
    }

    private fun tightParas(cell: XWPFTableCell, after: Int = 0) {
        for (p in cell.paragraphs) {
            // Paragraphs with a hanging indent keep their spacing; the leading-space trim below
            // still applies to every paragraph.
            if (p.indentationHanging > 0) continue
            p.setSpacingBefore(0)
            p.setSpacingAfter(after)
            p.setSpacingBetween(1.2)
        }
        for (p in cell.paragraphs) trimLead(p)
    }

    private fun trimLead(p: XWPFParagraph) {
        // Only the first run with text is trimmed, so whitespace split across several runs may
        // remain.
        val run = p.runs.firstOrNull { !it.text().isNullOrEmpty() } ?: return
        val t = run.text()
        val tt = t.trimStart()
        if (tt != t) run.setText(tt, 0)
    }

    private fun noSplit(row: XWPFTableRow) { row.isCantSplitRow = true }

    /**
     * Builds n card cells separated by gap columns across a 9026-wide row. For n = 3 the row has 5
     * columns, each card is (9026 - 560) / 3 = 2822, and the widths are [2822, 280, 2822, 280,
     * 2822]. Integer division can leave the total a few units short of 9026. Returns only the card
     * cells.
     */
    private fun cardRow(xwpf: XWPFDocument, n: Int): List<XWPFTableCell> {
        val gap = 280
        val cols = n * 2 - 1
        val t = xwpf.createTable(1, cols)
        removeTableBorders(t)
        val totalW = (9026 - gap * (n - 1))
        val w = totalW / n
        val wList = listOf<Int>().toMutableList() as MutableList<Int>
        for (i in 0 until cols) { wList.add(if (i % 2 == 0) w else gap) }
        tableColumns(t, wList)
        noSplit(t.getRow(0))
        val all = t.getRow(0).tableCells
        all.forEachIndexed { i, c ->
            c.setText("")
            // Gap cells get all four borders cleared so only the cards show.
            if (i % 2 == 1) cellBorders(c, null, null, null, null)
        }
        return all.filterIndexed { i, _ -> i % 2 == 0 }
    }

    private fun styleCard(cell: XWPFTableCell, palette: ThemePalette, topAccent: String?) {
        val lc = lineColor(palette)
        cell.color = cardFill(palette)
        cellBorders(
            cell,
            if (topAccent != null) Bd(24, topAccent) else Bd(4, lc),
            Bd(4, lc),
            Bd(4, lc),
            Bd(4, lc)
        )
        cellMargins(cell, 200, 240, 200, 240)
    }

    private fun removeTableBorders(table: XWPFTable) {
        val tblPr = table.ctTbl.tblPr ?: table.ctTbl.addNewTblPr()
        val borders = tblPr.addNewTblBorders()
        borders.addNewTop().setVal(STBorder.NONE)
        borders.addNewBottom().setVal(STBorder.NONE)
        borders.addNewLeft().setVal(STBorder.NONE)
        borders.addNewRight().setVal(STBorder.NONE)
        borders.addNewInsideH().setVal(STBorder.NONE)
        borders.addNewInsideV().setVal(STBorder.NONE)
    }

    /**
     * The first matching class wins when a card carries more than one.
     */
    private fun resolveCardColor(card: Element, palette: ThemePalette): String = when {
        card.hasClass("m-card-green") -> "185632"
        card.hasClass("m-card-red") -> "922222"
        card.hasClass("m-card-purple") -> "42298A"
        card.hasClass("m-card-amber") -> "90620A"
        card.hasClass("m-card-pink") -> "882D62"
        card.hasClass("m-card-accent") -> palette.accent
        else -> palette.accent
    }

    /**
     * Works on a single line with no state carried between lines, so the continuation lines of a
     * block comment are not marked as comments.
     */
    private fun tokenizeLine(line: String, lang: String?): List<CodeToken> {
        val tokens = mutableListOf<CodeToken>()
        val kw = when (lang) {
            "c", "cpp", "c++", "cxx", "h", "hpp" -> KEYWORDS_C
            "python", "py" -> KEYWORDS_PY
            "javascript", "js", "typescript", "ts", "jsx", "tsx" -> KEYWORDS_JS
            "bash", "sh", "shell", "zsh" -> KEYWORDS_BASH
            "cmake" -> KEYWORDS_CMAKE
            else -> KEYWORDS_C + KEYWORDS_PY + KEYWORDS_JS
        }

        val trimmed = line.trimStart()
        // A line whose first non-blank character is # is a whole-line comment unless lang is
        // exactly "cpp"; only then can the preprocessor branch below see it.
        if (trimmed.startsWith("//") || (trimmed.startsWith("#") && lang != "cpp")) {
            tokens.add(CodeToken(line, TokenType.COMMENT))
            return tokens
        }
        if (trimmed.startsWith("/*")) {
            tokens.add(CodeToken(line, TokenType.COMMENT))
            return tokens
        }

        var i = 0
        val sb = StringBuilder()
        while (i < line.length) {
            val ch = line[i]
            if (ch == '/' && i + 1 < line.length && line[i + 1] == '/') {
                if (sb.isNotEmpty()) { tokens.add(CodeToken(sb.toString(), TokenType.NORMAL)); sb.clear() }
                tokens.add(CodeToken(line.substring(i), TokenType.COMMENT))
                break
            }
            if (ch == '"' || ch == '\'') {
                if (sb.isNotEmpty()) { tokens.add(CodeToken(sb.toString(), TokenType.NORMAL)); sb.clear() }
                val quote = ch; val start = i; i++
                while (i < line.length && line[i] != quote) { if (line[i] == '\\' && i + 1 < line.length) i++; i++ }
                if (i < line.length) i++
                tokens.add(CodeToken(line.substring(start, i), TokenType.STRING))
                continue
            }
            if (ch == '#' && (lang == "c" || lang == "cpp" || lang == "c++" || lang == "cxx") && trimmed.startsWith("#")) {
                if (sb.isNotEmpty()) { tokens.add(CodeToken(sb.toString(), TokenType.NORMAL)); sb.clear() }
                tokens.add(CodeToken(line.substring(i), TokenType.PREPROCESSOR))
                break
            }
            if (ch.isLetter() || ch == '_') {
                if (sb.isNotEmpty()) { tokens.add(CodeToken(sb.toString(), TokenType.NORMAL)); sb.clear() }
                val start = i
                while (i < line.length && (line[i].isLetterOrDigit() || line[i] == '_')) i++
                val word = line.substring(start, i)
                if (kw.contains(word)) tokens.add(CodeToken(word, TokenType.KEYWORD))
                else tokens.add(CodeToken(word, TokenType.NORMAL))
                continue
            }
            if (ch.isDigit() && (i == 0 || !line[i - 1].isLetterOrDigit())) {
                if (sb.isNotEmpty()) { tokens.add(CodeToken(sb.toString(), TokenType.NORMAL)); sb.clear() }
                val start = i
                // The accepted characters are digits, '.', 'x' and 'f', so "3.14f" and "0xff" are
                // single tokens, but "0x1A" splits into the number "0x1" and the word "A".
                while (i < line.length && (line[i].isDigit() || line[i] == '.' || line[i] == 'x' || line[i] == 'f')) i++
                tokens.add(CodeToken(line.substring(start, i), TokenType.NUMBER))
                continue
            }
            sb.append(ch)
            i++
        }
        if (sb.isNotEmpty()) tokens.add(CodeToken(sb.toString(), TokenType.NORMAL))
        return tokens
    }

    private fun tokenColor(type: TokenType, palette: ThemePalette): String = when (type) {
        TokenType.KEYWORD -> "0033B3"
        TokenType.STRING -> "067D17"
        TokenType.NUMBER -> "1750EB"
        TokenType.COMMENT -> "8C8C8C"
        TokenType.PREPROCESSOR -> "9E5816"
        TokenType.NORMAL -> palette.textColor
    }

}
