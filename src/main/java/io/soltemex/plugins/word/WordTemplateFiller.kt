/*
 * Replaces each {{key}} placeholder in a .docx template with its value and writes the result to a
 * new file, returning how many replacements were made. fill walks body paragraphs and tables, then
 * every header and footer, passing each paragraph to one Replacer whose count builds up across the
 * whole document. Placeholders are matched on a paragraph's joined text, so one split across runs
 * is still found.
 */
package io.soltemex.plugins.word

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFRun
import org.apache.poi.xwpf.usermodel.XWPFTable

/**
 * WordTemplateFiller - .docx 템플릿의 {{변수}}를 variables 값으로 치환
 *
 * 전략:
 *   1. 각 단락의 전체 텍스트를 결합하여 {{변수}} 패턴을 찾는다
 *   2. 런(Run)이 {{ }}를 분리할 수 있으므로, 단락 전체 텍스트에서 치환한다
 *   3. 치환된 텍스트를 변수가 시작된 텍스트 조각에 넣고, 변수가 걸쳐 있던 나머지 조각은 비운다
 *
 * 사용법:
 *   variables["t01"] → {{t01}} 치환
 */
object WordTemplateFiller {

    fun fill(templatePath: String, outputPath: String, variables: Map<String, String>): Int {
        val replacer = Replacer(variables)

        FileInputStream(File(templatePath)).use { fis ->
            val doc = XWPFDocument(fis)

            for (para in doc.paragraphs) {
                replacer.replaceInParagraph(para)
            }

            for (table in doc.tables) {
                replaceInTable(table, replacer)
            }

            for (header in doc.headerList) {
                for (para in header.paragraphs) {
                    replacer.replaceInParagraph(para)
                }
                for (table in header.tables) {
                    replaceInTable(table, replacer)
                }
            }

            for (footer in doc.footerList) {
                for (para in footer.paragraphs) {
                    replacer.replaceInParagraph(para)
                }
                for (table in footer.tables) {
                    replaceInTable(table, replacer)
                }
            }

            File(outputPath).let { out ->
                FileOutputStream(out).use { fos -> doc.write(fos) }
            }

            doc.close()
        }

        return replacer.replacedCount
    }

    /**
     * Recurses into tables nested inside cells, so placeholders at any depth are reached.
     */
    private fun replaceInTable(table: XWPFTable, replacer: Replacer) {
        for (row in table.rows) {
            for (cell in row.tableCells) {
                for (para in cell.paragraphs) {
                    replacer.replaceInParagraph(para)
                }
                for (nestedTable in cell.tables) {
                    replaceInTable(nestedTable, replacer)
                }
            }
        }
    }

    /**
     * 치환 횟수를 누적하는 치환기.
     */
    private class Replacer(private val variables: Map<String, String>) {
        /**
         * Running total over every paragraph this Replacer handles, counting repeated occurrences
         * of the same key separately.
         */
        var replacedCount = 0

        /**
         * 단락 전체 텍스트에서 {{변수}}를 찾아 치환.
         * Run 분리 문제를 해결: 모든 텍스트 조각을 결합해 찾고, 변수가 걸친 조각만 고쳐 쓴다.
         */
        fun replaceInParagraph(para: XWPFParagraph) {
            val runs = para.runs
            if (runs.isEmpty()) return

            // Each piece is one text element of a run, in document order; a run can hold several,
            // so keeping (run, position) lets an offset in the joined text map back to an exact
            // element.
            val pieces = runs.flatMap { run -> (0 until run.ctr.sizeOfTArray()).map { run to it } }
            val fullText = pieces.joinToString("") { (run, pos) -> run.getText(pos) ?: "" }
            if (!fullText.contains("{{")) return

            for ((key, value) in variables) {
                val placeholder = "{{$key}}"
                var from = 0
                while (true) {
                    // Texts are re-read on every pass because the previous replacement rewrote
                    // pieces and shifted the offsets.
                    val texts = pieces.map { (run, pos) -> run.getText(pos) ?: "" }
                    val start = texts.joinToString("").indexOf(placeholder, from)
                    if (start < 0) break
                    // The search resumes after the inserted value, so a value that contains its
                    // own placeholder is not replaced again. Keys are applied in map order, so a
                    // value holding another key's placeholder may be filled by a later key.
                    replaceSpan(pieces, texts, start, start + placeholder.length, value)
                    // Counts every occurrence.
                    replacedCount++
                    from = start + value.length
                }
            }
        }

        /**
         * Every piece overlapping [start, end) is rewritten: the first keeps its prefix plus the
         * value, the last keeps its suffix, and any in between are emptied. For example, pieces
         * "x{{" and "a}}y" with "{{a}}" at start 1 and end 6 become "x" plus the value and "y", so
         * the value takes the first run's formatting.
         */
        private fun replaceSpan(pieces: List<Pair<XWPFRun, Int>>, texts: List<String>, start: Int, end: Int, value: String) {
            var pStart = 0
            for ((i, text) in texts.withIndex()) {
                val pEnd = pStart + text.length
                if (pEnd > start && pStart < end) {
                    val head = if (pStart <= start) text.substring(0, start - pStart) + value else ""
                    val tail = if (pEnd >= end) text.substring(end - pStart) else ""
                    pieces[i].first.setText(head + tail, pieces[i].second)
                }
                pStart = pEnd
            }
        }
    }
}
