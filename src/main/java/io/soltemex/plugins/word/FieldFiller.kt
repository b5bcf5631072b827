package io.soltemex.plugins.word

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.apache.poi.util.Units
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFRun
import org.apache.poi.xwpf.usermodel.XWPFTable

/**
 * FieldFiller — 필드 값을 워드 문서에 삽입
 *
 * 4가지 삽입 모드:
 * 1. {{key}} 템플릿 치환
 * 2. ____ 밑줄 패턴 채우기
 * 3. (  ) 괄호 패턴 채우기
 * 4. 라벨 : 뒤 빈 영역 채우기
 *
 * 서명 필드: 서명 이미지 파일이 있으면 이미지 삽입, 아니면 텍스트 삽입
 */
object FieldFiller {

    /**
     * Totals are summed over body paragraphs, tables, headers and footers, and details holds one
     * log line per fill; skippedCount only grows in fillTable, when a label cell has a blank
     * neighbour but no value was found for it.
     */
    data class FillResult(
        val filledCount: Int,
        val skippedCount: Int,
        val details: List<String>,
    )

    /**
     * 문서에 필드 값 삽입
     *
     * @param inputPath 원본 문서 경로
     * @param outputPath 출력 경로
     * @param values 필드 값 맵 (label 또는 key → 값)
     * @param signatureImagePath 서명 이미지 경로 (optional)
     */
    fun fill(
        inputPath: String,
        outputPath: String,
        values: Map<String, String>,
        signatureImagePath: String? = null,
    ): FillResult {
        // 라벨을 key로 정규화
        val normalizedValues = resolveKeys(inputPath, values)

        /**
         * resolveKeys has already read the input file by path, so the file is opened twice; this
         * stream stays open until the result is returned, after the output has been written.
         */
        FileInputStream(File(inputPath)).use { fis ->
            val doc = XWPFDocument(fis)
            var filledCount = 0
            var skippedCount = 0
            val details = mutableListOf<String>()

            // 본문 채우기
            for (para in doc.paragraphs) {
                // doc.paragraphs holds only body-level paragraphs; paragraphs inside table cells
                // are reached through fillTable, so no paragraph is processed twice.
                val result = fillParagraph(para, normalizedValues, signatureImagePath)
                filledCount += result.first
                skippedCount += result.second
                details += result.third
            }

            // 테이블 채우기
            for (table in doc.tables) {
                val result = fillTable(table, normalizedValues, signatureImagePath)
                filledCount += result.first
                skippedCount += result.second
                details += result.third
            }

            // 헤더/푸터 채우기
            for (header in doc.headerList) {
                for (para in header.paragraphs) {
                    val result = fillParagraph(para, normalizedValues, signatureImagePath)
                    filledCount += result.first
                    skippedCount += result.second
                    details += result.third
                }
            }

            for (footer in doc.footerList) {
                for (para in footer.paragraphs) {
                    val result = fillParagraph(para, normalizedValues, signatureImagePath)
                    filledCount += result.first
                    skippedCount += result.second
                    details += result.third
                }
            }

            val outFile = File(outputPath)
            // parentFile is null when outputPath has no directory part, and then no directories
            // are created.
            outFile.parentFile?.mkdirs()
            // The document must be written before doc.close(); the input stream from the outer use
            // block is still open at this point.
            FileOutputStream(outFile).use { fos -> doc.write(fos) }
            doc.close()

            return FillResult(filledCount, skippedCount, details)
        }
    }

    /**
     * 값 맵을 해석 → 라벨 위치로 들어온 값을 key와 라벨로도 매핑
     */
    private fun resolveKeys(inputPath: String, values: Map<String, String>): Map<String, String> {
        // Each scanned field supplies a location, a label and an optional suggestedKey, which are
        // used to widen the caller's map.
        val fields = FieldScanner.scan(inputPath)
        val resolved = values.toMutableMap()

        for (field in fields) {
            // 값이 라벨 자체로 들어온 경우 → key로도 매핑
            val value = values[field.location] // location이 라벨인 경우
            if (value != null) {
                // putIfAbsent keeps any value the caller set explicitly. For example, with values
                // {loc1=Kim} and a field (location loc1, suggestedKey name, label 성명), resolved
                // gains name=Kim and 성명=Kim unless those keys already exist.
                field.suggestedKey?.let { resolved.putIfAbsent(it, value) }
                resolved.putIfAbsent(field.label, value)
            }
        }

        return resolved
    }

    /**
     * 단락에 값 채우기
     */
    private fun fillParagraph(
        para: XWPFParagraph,
        values: Map<String, String>,
        signatureImagePath: String?,
    ): Triple<Int, Int, List<String>> {
        val runs = para.runs
        if (runs.isEmpty()) return Triple(0, 0, emptyList())

        // A run whose text is null counts as an empty string, so formatting breaks inside a
        // placeholder do not stop it from matching in the joined text.
        val fullText = runs.joinToString("") { it.getText(0) ?: "" }
        // A paragraph that is empty or whitespace-only returns zero counts and is left untouched.
        if (fullText.isBlank()) return Triple(0, 0, emptyList())

        var modified = fullText
        var filledCount = 0
        val skippedCount = 0
        var signatureImg: String? = null
        val details = mutableListOf<String>()

        // 1. {{key}} 템플릿 치환
        for ((key, value) in values) {
            val pattern = "{{$key}}"
            if (modified.contains(pattern)) {
                // 서명 이미지 삽입 시도 (경로가 없으면 값을 이미지 경로로 사용)
                if (key == "인" || key == "서명" || key == "signature") {
                    val imgPath = signatureImagePath ?: value
                    val imgFile = File(imgPath)
                    if (imgFile.exists()) {
                        // 텍스트에서 패턴 제거 후 이미지 삽입
                        modified = modified.replace(pattern, "")
                        // Only one image is kept per paragraph, so a later signature placeholder
                        // overwrites this path.
                        signatureImg = imgPath
                        filledCount++
                        details += "signature inserted at {{$key}}"
                        continue
                    }
                }

                modified = modified.replace(pattern, value)
                filledCount++
                details += "$key: template filled"
            }
        }

        // 2. ____ 밑줄 패턴 채우기
        val underlineResult = fillUnderlinePattern(modified, values)
        modified = underlineResult.first
        filledCount += underlineResult.second
        details += underlineResult.third

        // 3. (  ) 괄호 패턴 채우기
        val parenResult = fillParenthesisPattern(modified, values)
        modified = parenResult.first
        filledCount += parenResult.second
        details += parenResult.third

        // 4. 라벨 : 빈값 패턴 채우기
        val labelResult = fillColonEmptyPattern(modified, values)
        modified = labelResult.first
        filledCount += labelResult.second
        details += labelResult.third

        // 텍스트 변경사항 반영
        if (modified != fullText) {
            // All text is merged into the first run, which means the whole paragraph takes on that
            // run's formatting. Runs are removed from the end so the remaining indices stay valid.
            runs[0].setText(modified, 0)
            for (i in runs.size - 1 downTo 1) {
                para.removeRun(i)
            }
        }
        // runs still refers to the list taken before the removals, and runs[0] is the run that was
        // kept, so the image is placed after the merged text.
        signatureImg?.let { insertSignatureImage(runs[0], it) }

        return Triple(filledCount, skippedCount, details)
    }

    /**
     * ____ 밑줄 패턴 채우기
     */
    private fun fillUnderlinePattern(
        text: String,
        values: Map<String, String>,
    ): Triple<String, Int, List<String>> {
        var result = text
        var filled = 0
        val details = mutableListOf<String>()

        // "라벨 ____" 또는 "라벨:____" 패턴
        val pattern = Regex("([\\p{L}\\p{N}\\s]{1,20})\\s*[:：]?\\s*([_]{3,})")

        // Matches are found in the original text, but each replace changes every identical
        // occurrence in the running result.
        pattern.findAll(text).forEach { match ->
            val label = match.groupValues[1].trim().trimEnd(':', '：')
            // FieldScanner의 LABEL_KEY_MAP을 활용한 key 매핑
            val key = FieldScanner.LABEL_KEY_MAP.entries
                .firstOrNull { (pattern, _) -> label.replace(" ", "").lowercase().contains(pattern) }?.value
            val value = if (key != null) {
                values[key] ?: values[label]
            } else {
                values[label]
            }

            if (value != null) {
                val replacement = "${match.groupValues[1].trimEnd(':', '：')}: $value"
                result = result.replace(match.value, replacement)
                filled++
                details += "$label: underline filled"
            }
        }

        return Triple(result, filled, details)
    }

    /**
     * (  ) 괄호 패턴 채우기
     */
    private fun fillParenthesisPattern(
        text: String,
        values: Map<String, String>,
    ): Triple<String, Int, List<String>> {
        var result = text
        var filled = 0
        val details = mutableListOf<String>()

        // 패턴: "라벨 (  )" or "라벨（  ）" — 괄호 안에 공백만
        val pattern = Regex("([\\p{L}\\p{N}]{1,10})\\s*([(\\（])\\s{2,}([)\\）])")

        pattern.findAll(text).forEach { match ->
            val label = match.groupValues[1].trim()
            val openParen = match.groupValues[2]
            val closeParen = match.groupValues[3]

            val key = FieldScanner.LABEL_KEY_MAP.entries
                .firstOrNull { (pattern, _) -> label.replace(" ", "").lowercase().contains(pattern) }?.value
            val value = if (key != null) {
                values[key] ?: values[label]
            } else {
                values[label]
            }

            if (value != null) {
                val replacement = "$label$openParen$value$closeParen"
                result = result.replace(match.value, replacement)
                filled++
                details += "$label: parenthesis filled"
            }
        }

        return Triple(result, filled, details)
    }

    /**
     * 라벨 : 빈값 패턴 채우기 (예: "전화번호:" 뒤에 아무것도 없음)
     */
    private fun fillColonEmptyPattern(
        text: String,
        values: Map<String, String>,
    ): Triple<String, Int, List<String>> {
        var result = text
        var filled = 0
        val details = mutableListOf<String>()

        // 패턴: "라벨 :" 끝에 공백뿐
        val pattern = Regex("([\\p{L}]{1,10})\\s*[:：]\\s*$")
        val match = pattern.find(text) ?: return Triple(result, filled, details)

        val label = match.groupValues[1].trim()
        val key = FieldScanner.LABEL_KEY_MAP.entries
            .firstOrNull { (pattern, _) -> label.replace(" ", "").lowercase().contains(pattern) }?.value
        val value = if (key != null) {
            values[key] ?: values[label]
        } else {
            values[label]
        }

        if (value != null) {
            val replacement = "${match.groupValues[1]}: $value"
            result = result.replace(match.value, replacement)
            filled++
            details += "$label: colon filled"
        }

        return Triple(result, filled, details)
    }

    /**
     * 테이블에 값 채우기
     */
    private fun fillTable(
        table: XWPFTable,
        values: Map<String, String>,
        signatureImagePath: String?,
    ): Triple<Int, Int, List<String>> {
        var filled = 0
        var skipped = 0
        val details = mutableListOf<String>()

        for (row in table.rows) {
            val cells = row.tableCells
            for ((cIdx, cell) in cells.withIndex()) {
                // cell.text joins the text of every paragraph in the cell.
                val text = cell.text.trim()

                // 라벨 셀 → 다음 셀이 빈 경우 값 삽입
                if (text.isNotBlank() && cIdx + 1 < cells.size) {
                    val nextCell = cells[cIdx + 1]
                    val nextText = nextCell.text.trim()
                    // The neighbour counts as empty if it contains only underscores, ASCII
                    // whitespace or the ideographic space.
                    if (nextText.isBlank() || nextText.matches(Regex("^[_\\s　]+$"))) {
                        val label = text.trimEnd(':', '：', ' ')
                        val key = FieldScanner.LABEL_KEY_MAP.entries
                            .firstOrNull { (pattern, _) -> label.replace(" ", "").lowercase().contains(pattern) }?.value
                        val value = if (key != null) {
                            values[key] ?: values[label]
                        } else {
                            values[label]
                        }

                        if (value != null) {
                            // 서명 필드 → 이미지 삽입 시도
                            if ((key == "signature" || key == "서명" || key == "인") && signatureImagePath != null) {
                                val imgFile = File(signatureImagePath)
                                if (imgFile.exists()) {
                                    val nextPara = if (nextCell.paragraphs.isNotEmpty()) {
                                        nextCell.paragraphs[0]
                                    } else {
                                        nextCell.addParagraph()
                                    }
                                    // 기존 텍스트 제거
                                    for (run in nextPara.runs) run.setText("", 0)
                                    val run = nextPara.createRun()
                                    insertSignatureImage(run, signatureImagePath)
                                    filled++
                                    details += "$label: signature image inserted in table cell"
                                    // continue moves to the next cell, so the label cell's own
                                    // paragraphs are not passed to fillParagraph in this case.
                                    continue
                                }
                            }

                            // 텍스트 삽입
                            val nextPara = if (nextCell.paragraphs.isNotEmpty()) {
                                nextCell.paragraphs[0]
                            } else {
                                nextCell.addParagraph()
                            }
                            if (nextPara.runs.isNotEmpty()) {
                                // Only the first text slot of the first run is replaced, so text
                                // in the paragraph's other runs, such as leftover underscores,
                                // remains.
                                nextPara.runs[0].setText(value, 0)
                            } else {
                                nextPara.createRun().setText(value)
                            }
                            filled++
                            details += "$label: table cell filled"
                        } else {
                            skipped++
                        }
                    }
                }

                // 셀 내 단락도 채우기
                for (para in cell.paragraphs) {
                    // Every cell's paragraphs, including those just filled, still go through the
                    // template, underline, parenthesis and colon passes.
                    val result = fillParagraph(para, values, signatureImagePath)
                    filled += result.first
                    skipped += result.second
                    details += result.third
                }
            }
        }

        return Triple(filled, skipped, details)
    }

    /**
     * 서명 이미지를 Run에 삽입
     */
    private fun insertSignatureImage(run: XWPFRun, imagePath: String) {
        val imgFile = File(imagePath)
        // The picture type comes from the file extension, and any unrecognised extension is
        // treated as PNG.
        val imgType = when (imgFile.extension.lowercase()) {
            "png" -> XWPFDocument.PICTURE_TYPE_PNG
            "jpg", "jpeg" -> XWPFDocument.PICTURE_TYPE_JPEG
            "gif" -> XWPFDocument.PICTURE_TYPE_GIF
            else -> XWPFDocument.PICTURE_TYPE_PNG
        }

        // The image is always sized to 120×60 pixels, converted to EMU, whatever its actual aspect
        // ratio.
        FileInputStream(imgFile).use { fis ->
            run.addPicture(
                fis,
                imgType,
                imgFile.name,
                Units.pixelToEMU(120),
                Units.pixelToEMU(60),
            )
        }
    }
}
