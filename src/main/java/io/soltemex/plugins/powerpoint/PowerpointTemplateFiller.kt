/*
 * Writes a copy of a .pptx template with {{key}} placeholders replaced. fill loads the template,
 * walks every slide's top-level text shapes and table cells, and lets one shared Replacer rewrite
 * each paragraph. It then writes the result to outputPath and returns the Replacer's count, which
 * accumulates across the whole deck.
 */
package io.soltemex.plugins.powerpoint

import org.apache.poi.xslf.usermodel.XMLSlideShow
import org.apache.poi.xslf.usermodel.XSLFSlide
import org.apache.poi.xslf.usermodel.XSLFTable
import org.apache.poi.xslf.usermodel.XSLFTextParagraph
import org.apache.poi.xslf.usermodel.XSLFTextShape
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * .pptx 템플릿의 {{변수}} 를 값으로 치환하여 새 파일 생성.
 *
 * 치환 대상:
 * - 텍스트 쉐이프 (일반 텍스트 박스, placeholder)
 * - 테이블 셀
 */
object PowerpointTemplateFiller {

    fun fill(
        templatePath: String,
        outputPath: String,
        variables: Map<String, String>,
    ): Int {
        val replacer = Replacer(variables)

        FileInputStream(File(templatePath)).use { fis ->
            val pptx = XMLSlideShow(fis)

            for (slide in pptx.slides) {
                replaceInSlide(slide, replacer)
            }

            FileOutputStream(File(outputPath)).use { fos ->
                pptx.write(fos)
            }
            pptx.close()
        }

        return replacer.replacedCount
    }

    private fun replaceInSlide(slide: XSLFSlide, replacer: Replacer) {
        for (shape in slide.shapes) {
            when (shape) {
                is XSLFTextShape -> replaceInTextShape(shape, replacer)
                is XSLFTable -> {
                    for (row in shape.rows) {
                        for (cell in row.cells) {
                            // Table cells are text shapes in POI, so each cell's paragraphs take
                            // the same path as text boxes.
                            replaceInTextShape(cell as XSLFTextShape, replacer)
                        }
                    }
                }
                else -> {}
            }
        }
    }

    private fun replaceInTextShape(shape: XSLFTextShape, replacer: Replacer) {
        for (para in shape.textParagraphs) {
            replacer.replaceInParagraph(para)
        }
    }

    private class Replacer(private val variables: Map<String, String>) {
        var replacedCount = 0

        fun replaceInParagraph(para: XSLFTextParagraph) {
            val runs = para.textRuns
            if (runs.isEmpty()) return

            // Runs are joined first because one placeholder may be split across runs, such as
            // "{{na" and "me}}", and would match in no single run.
            val fullText = StringBuilder()
            for (run in runs) {
                fullText.append(run.rawText ?: "")
            }
            val original = fullText.toString()

            if (!original.contains("{{")) return

            var replaced = original
            var didReplace = false
            // Keys are applied in map iteration order to the already-replaced text. A value that
            // contains another {{key}} can therefore be replaced again by a later key.
            for ((key, value) in variables) {
                val placeholder = "{{$key}}"
                if (replaced.contains(placeholder)) {
                    // For example, "{{x}} and {{x}}" splits into three pieces, which gives 2
                    // occurrences.
                    val occurrences = replaced.split(placeholder).size - 1
                    replaced = replaced.replace(placeholder, value)
                    replacedCount += occurrences
                    didReplace = true
                }
            }

            if (!didReplace) return

            // Strategy: put all replaced text in first run, empty out the rest
            runs[0].setText(replaced)
            // The whole paragraph now carries the first run's formatting. The other runs stay in
            // place but hold no text.
            for (i in 1 until runs.size) {
                runs[i].setText("")
            }
        }
    }
}
