package io.soltemex.plugins.word

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTable

/**
 * WordTemplateFiller - .docx 템플릿의 {{변수}}를 variables 값으로 치환
 *
 * 전략:
 *   1. 각 단락의 전체 텍스트를 결합하여 {{변수}} 패턴을 찾는다
 *   2. 런(Run)이 {{ }}를 분리할 수 있으므로, 단락 전체 텍스트에서 치환한다
 *   3. 치환된 텍스트를 첫 번째 런에 넣고, 나머지 런은 제거한다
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

        // Total occurrences replaced across the body, tables, headers and footers.
        return replacer.replacedCount
    }

    private fun replaceInTable(table: XWPFTable, replacer: Replacer) {
        for (row in table.rows) {
            for (cell in row.tableCells) {
                for (para in cell.paragraphs) {
                    replacer.replaceInParagraph(para)
                }
                // Recurses so placeholders inside tables nested in cells are also replaced.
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
        var replacedCount = 0

        /**
         * 단락 전체 텍스트에서 {{변수}}를 찾아 치환.
         * Run 분리 문제를 해결: 전체 텍스트를 결합 → 치환 → 첫 Run에 기록.
         */
        fun replaceInParagraph(para: XWPFParagraph) {
            val runs = para.runs
            if (runs.isEmpty()) return

            val fullText = runs.joinToString("") { it.getText(0) ?: "" }
            // Paragraphs without "{{" keep their run structure and formatting.
            if (!fullText.contains("{{")) return

            var replaced = fullText
            var didReplace = false

            // Replacement runs in map order on the already-replaced text, so a value containing
            // another key's placeholder is also replaced if that key comes later.
            for ((key, value) in variables) {
                val placeholder = "{{$key}}"
                if (replaced.contains(placeholder)) {
                    // Counts every occurrence, e.g. "a{{x}}b{{x}}" splits into 3 parts, so 2
                    // replacements.
                    val count = replaced.split(placeholder).size - 1
                    replaced = replaced.replace(placeholder, value)
                    replacedCount += count
                    didReplace = true
                }
            }

            // When no known key matched, the runs stay untouched and keep their formatting.
            if (!didReplace) return

            // 첫 번째 Run에 치환된 텍스트 기록, 나머지 Run 제거
            runs[0].setText(replaced, 0)
            // Removing from the highest index down keeps the remaining indices valid; going upward
            // would shift later runs and skip some.
            for (i in runs.size - 1 downTo 1) {
                para.removeRun(i)
            }
        }
    }
}
