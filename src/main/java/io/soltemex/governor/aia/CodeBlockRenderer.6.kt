package io.soltemex.governor.aia

import java.math.BigInteger
import org.apache.poi.xwpf.usermodel.ParagraphAlignment
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFTable
import org.apache.poi.xwpf.usermodel.XWPFTableCell
import org.jsoup.nodes.Element
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder

object CodeBlockRenderer {

    private val themes: Map<String, Palette>

    private var chartGroups: Map<String, List<ChartExtractor.ChartData>>
    private var listDepth = 0

    // ─── Cards and Columns ───

    private fun createColumnCells(document: XWPFDocument, count: Int): List<XWPFTableCell> {
        val gap = 280
        val columnCount = count * 2 - 1
        val table = document.createTable(1, columnCount)
        removeTableBorders(table)
        // 9026 twips of usable page width, shared by the content columns after the gap columns
        val columnWidth = (9026 - gap * (count - 1)) / count
        applyColumnWidths(table, List(columnCount) { if (it % 2 == 0) columnWidth else gap })
        preventRowSplit(table.getRow(0))
        val cells = table.getRow(0).tableCells
        cells.forEachIndexed { index, cell ->
            cell.setText("")
            // Gap cells get all borders cleared so only the content cells show a frame.
            if (index % 2 == 1) applyCellBorders(cell, null, null, null, null)
        }
        // odd cells are the gaps between columns
        return cells.filterIndexed { index, _ -> index % 2 == 0 }
    }

    private fun styleCardCell(cell: XWPFTableCell, palette: Palette, accentColor: String?) {
        val border = blendAccent(palette)
        cell.color = blendFaint(palette)
        applyCellBorders(
            cell,
            if (accentColor != null) BorderSpec(24, accentColor) else BorderSpec(4, border),
            BorderSpec(4, border),
            BorderSpec(4, border),
            BorderSpec(4, border)
        )
        applyCellMargins(cell, 200, 240, 200, 240)
    }

    private fun removeTableBorders(table: XWPFTable) {
        // Reuses existing table properties rather than adding a second tblPr.
        val pr = table.ctTbl.tblPr ?: table.ctTbl.addNewTblPr()
        val borders = pr.addNewTblBorders()
        borders.addNewTop().`val` = STBorder.NONE
        borders.addNewBottom().`val` = STBorder.NONE
        borders.addNewLeft().`val` = STBorder.NONE
        borders.addNewRight().`val` = STBorder.NONE
        borders.addNewInsideH().`val` = STBorder.NONE
        borders.addNewInsideV().`val` = STBorder.NONE
    }

    private fun cardAccentColor(card: Element, palette: Palette): String = when {
        card.hasClass("m-card-green") -> "185632"
        card.hasClass("m-card-red") -> "922222"
        card.hasClass("m-card-purple") -> "42298A"
        card.hasClass("m-card-amber") -> "90620A"
        card.hasClass("m-card-pink") -> "882D62"
        // An explicit accent class and no recognised class both fall back to the palette accent.
        card.hasClass("m-card-accent") -> palette.accent
        else -> palette.accent
    }

    // ─── Format: -pre (Listing Box) ───

    private fun renderPre(document: XWPFDocument, pre: Element, palette: Palette) {
        // The counter advances for every pre, including ones that later render nothing, so the
        // index keeps matching the order of chartGroups["pre"].
        val idx = listDepth++
        val chart = chartGroups["pre"]?.getOrNull(idx)
        // Only a chart with more than 2000 content entries is used as an image. If addImage fails,
        // the block falls back to the text listing.
        if (chart != null && chart.content.size > 2000) {
            if (addImage(document, chart)) return
        }

        val code = pre.selectFirst("code") ?: pre
        val lang = code.attr("data-lang").ifBlank { null }
            ?: code.className().let { if (it.startsWith("language-")) it.removePrefix("language-") else null }
        val text = code.wholeText()

        val lines = text.lines().toMutableList()
        while (lines.isNotEmpty() && lines.first().isBlank()) lines.removeFirst()
        while (lines.isNotEmpty() && lines.last().isBlank()) lines.removeLast()
        // A block with only blank lines emits nothing, not even the language label.
        if (lines.isEmpty()) return

        if (lang != null) {
            val labelPara = document.createParagraph()
            labelPara.setSpacingBefore(120)
            labelPara.setSpacingAfter(0)
            // Keeps the label on the same page as the listing box.
            labelPara.isKeepNext = true
            val labelRun = labelPara.createRun()
            labelRun.setText(lang.uppercase())
            labelRun.fontSize = 8
            labelRun.isBold = true
            labelRun.color = palette.textSecondary
            labelRun.fontFamily = "Consolas"
        }

        val box = document.createTable(1, 2)
        box.setWidth("100%")
        val boxPr = box.ctTbl.tblPr ?: box.ctTbl.addNewTblPr()
        val boxBorders = boxPr.addNewTblBorders()
        boxBorders.addNewTop().also { it.`val` = STBorder.SINGLE; it.color = "DDDDDD" }
        boxBorders.addNewBottom().also { it.`val` = STBorder.SINGLE; it.color = "DDDDDD" }
        boxBorders.addNewLeft().also { it.`val` = STBorder.SINGLE; it.color = "DDDDDD" }
        boxBorders.addNewRight().also { it.`val` = STBorder.SINGLE; it.color = "DDDDDD" }
        boxBorders.addNewInsideV().also { it.`val` = STBorder.SINGLE; it.color = "EEEEEE" }
        boxBorders.addNewInsideH().also { it.`val` = STBorder.NONE }

        val numCell = box.getRow(0).getCell(0)
        numCell.setText("")
        numCell.color = "F0EDE8"
        val numTcPr = numCell.ctTc.addNewTcPr()
        // Fixed gutter width for line numbers. The code cell takes the rest of the 100% table
        // width.
        numTcPr.addNewTcW().also { it.w = BigInteger.valueOf(550) }
        val numMar = numTcPr.addNewTcMar()
        numMar.addNewTop().also { it.w = BigInteger.valueOf(60) }
        numMar.addNewRight().also { it.w = BigInteger.valueOf(80) }
        numMar.addNewLeft().also { it.w = BigInteger.valueOf(60) }

        val codeCell = box.getRow(0).getCell(1)
        codeCell.setText("")
        codeCell.color = palette.surfaceBg
        val codeTcPr = codeCell.ctTc.addNewTcPr()
        val codeMar = codeTcPr.addNewTcMar()
        codeMar.addNewTop().also { it.w = BigInteger.valueOf(60) }
        codeMar.addNewLeft().also { it.w = BigInteger.valueOf(120) }
        codeMar.addNewRight().also { it.w = BigInteger.valueOf(80) }

        for ((i, line) in lines.withIndex()) {
            // A fresh cell already holds one paragraph, so line 1 reuses it. Each source line gets
            // exactly one number paragraph and one code paragraph, which keeps the two columns in
            // step.
            val lnPara = if (i == 0) numCell.paragraphs.first() else numCell.addParagraph()
            lnPara.alignment = ParagraphAlignment.RIGHT
            lnPara.spacingAfter = 0
            lnPara.spacingBefore = 0
            val lnRun = lnPara.createRun()
            lnRun.setText((i + 1).toString())
            lnRun.fontSize = 8
            lnRun.fontFamily = "Consolas"
            lnRun.color = "AAAAAA"

            val codePara = if (i == 0) codeCell.paragraphs.first() else codeCell.addParagraph()
            codePara.spacingAfter = 0
            codePara.spacingBefore = 0
            // A blank line still gets a 9pt space run so its height matches the other code lines.
            if (line.isBlank()) {
                val spacer = codePara.createRun()
                spacer.setText(" ")
                spacer.fontSize = 9
                spacer.fontFamily = "Consolas"
            } else {
                val tokens = tokenize(line, lang)
                for (token in tokens) {
                    val run = codePara.createRun()
                    run.setText(token.text)
                    run.fontSize = 9
                    run.fontFamily = "Consolas"
                    run.color = tokenColor(token.type, palette)
                    if (token.type == TokenType.KEYWORD) run.isBold = true
                }
            }
        }

        addSpacer(document)
    }

    // ─── Syntax Highlighting ───

    private enum class TokenType { NORMAL, KEYWORD, COMMENT, STRING, NUMBER, PREPROCESSOR }

    private val cKeywords: Set<String>

    private val pythonKeywords: Set<String>

    private val commonKeywords: Set<String>

    private val shellKeywords: Set<String>

    private val cmakeCommands: Set<String>

    private fun tokenize(line: String, lang: String?): List<Segment> {
        val tokens = mutableListOf<Segment>()
        // A null or unrecognised language highlights the union of the C, Python and JS/TS keyword
        // sets.
        val keywords = when (lang) {
            "c", "h", "cpp", "c++", "cxx", "hpp" -> cKeywords
            "python", "py" -> pythonKeywords
            "cmake" -> cmakeCommands
            "javascript", "js", "ts", "typescript", "jsx", "tsx" -> commonKeywords
            "bash", "sh", "shell", "zsh" -> shellKeywords
            else -> cKeywords + pythonKeywords + commonKeywords
        }

        val trimmed = line.trimStart()
        // A leading # makes the whole line a comment for every language except "cpp", so only
        // "cpp" lines go on to the preprocessor check further down.
        if (trimmed.startsWith("//") || (trimmed.startsWith("#") && lang != "cpp")) {
            tokens.add(Segment(line, TokenType.COMMENT)); return tokens
        }
        if (trimmed.startsWith("/*")) {
            tokens.add(Segment(line, TokenType.COMMENT)); return tokens
        }

        var i = 0
        val buf = StringBuilder()
        while (i < line.length) {
            val ch = line[i]
            if (ch == '/' && i + 1 < line.length && line[i + 1] == '/') {
                if (buf.isNotEmpty()) { tokens.add(Segment(buf.toString(), TokenType.NORMAL)); buf.clear() }
                tokens.add(Segment(line.substring(i), TokenType.COMMENT)); break
            }
            if (ch == '"' || ch == '\'') {
                if (buf.isNotEmpty()) { tokens.add(Segment(buf.toString(), TokenType.NORMAL)); buf.clear() }
                val quote = ch; val start = i; i++
                while (i < line.length && line[i] != quote) { if (line[i] == '\\' && i + 1 < line.length) i++; i++ }
                if (i < line.length) i++
                tokens.add(Segment(line.substring(start, i), TokenType.STRING)); continue
            }
            if (ch == '#' && (lang == "c" || lang == "cpp" || lang == "c++" || lang == "cxx") && trimmed.startsWith("#")) {
                if (buf.isNotEmpty()) { tokens.add(Segment(buf.toString(), TokenType.NORMAL)); buf.clear() }
                tokens.add(Segment(line.substring(i), TokenType.PREPROCESSOR)); break
            }
            if (ch.isLetter() || ch == '_') {
                if (buf.isNotEmpty()) { tokens.add(Segment(buf.toString(), TokenType.NORMAL)); buf.clear() }
                val start = i
                while (i < line.length && (line[i].isLetterOrDigit() || line[i] == '_')) i++
                val word = line.substring(start, i)
                if (word in keywords) tokens.add(Segment(word, TokenType.KEYWORD))
                else tokens.add(Segment(word, TokenType.NORMAL))
                continue
            }
            // A digit only starts a number when the previous character is not a letter or digit.
            // The run then takes digits, '.', 'x' and 'f', so "0x1f" and "3.5f" are single NUMBER
            // tokens, while "1e3" splits into "1" and the word "e3".
            if (ch.isDigit() && (i == 0 || !line[i - 1].isLetterOrDigit())) {
                if (buf.isNotEmpty()) { tokens.add(Segment(buf.toString(), TokenType.NORMAL)); buf.clear() }
                val start = i
                while (i < line.length && (line[i].isDigit() || line[i] == '.' || line[i] == 'x' || line[i] == 'f')) i++
                tokens.add(Segment(line.substring(start, i), TokenType.NUMBER)); continue
            }
            buf.append(ch); i++
        }
        if (buf.isNotEmpty()) tokens.add(Segment(buf.toString(), TokenType.NORMAL))
        return tokens
    }

    private fun tokenColor(type: TokenType, palette: Palette): String = when (type) {
        TokenType.KEYWORD -> "0033B3"
        TokenType.STRING -> "067D17"
        TokenType.COMMENT -> "8C8C8C"
        TokenType.NUMBER -> "1750EB"
        TokenType.PREPROCESSOR -> "9E5816"
        TokenType.NORMAL -> palette.textPrimary
    }
}
