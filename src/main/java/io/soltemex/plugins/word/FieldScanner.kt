/*
 * Reads a Word .docx with Apache POI and finds the blanks a user is meant to fill in. It scans
 * every body paragraph, then every body table, then every header and footer paragraph. Each
 * paragraph's text is run through four regexes in a fixed order, and each table row is checked for
 * a label cell followed by an empty cell. Every hit becomes a DetectedField appended to one shared
 * mutable list, with a data key guessed from LABEL_KEY_MAP. toJson turns that list into a JSON
 * array.
 */
package io.soltemex.plugins.word

import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.poi.xwpf.usermodel.XWPFParagraph
import org.apache.poi.xwpf.usermodel.XWPFTable

/**
 * 문서에서 입력 가능한 필드를 스캔하여 감지한다.
 *
 * 지원 패턴:
 * 1. 밑줄 빈칸:  "성명 : _____", "전화번호: _______"
 * 2. 괄호 빈칸:  "소속 (       )", "직위 (    )"
 * 3. 빈 테이블 셀: 오른쪽 셀이 비어있거나 밑줄만 있는 경우
 * 4. 템플릿 변수: "{{name}}", "{{date}}"
 * 5. 빈 콜론:     "날짜:" 뒤에 아무것도 없는 경우
 */
object FieldScanner {

    /**
     * location is a path built by the scanners: a paragraph index for body, header or footer text,
     * and a row and cell index for tables.
     */
    data class DetectedField(
        val location: String,    // "body.p[5]", "body.table[0].row[2].cell[1]"
        val label: String,       // "성명", "전화번호"
        val pattern: String,     // "underline", "parenthesis", "table_empty_cell", "template", "colon_empty"
        val context: String,     // 원본 텍스트 일부
        val suggestedKey: String? // 컨텍스트로 추론한 데이터 키
    )

    // 밑줄 패턴: "레이블" + 콜론(있을수도 없을수도) + 공백 + 밑줄 3개 이상
    private val UNDERLINE_BLANK = Regex("""([\p{L}\p{N}\s]{1,20})\s*[:：]?\s*[_]{3,}""")

    // 괄호 빈칸: "레이블" + 공백 + 괄호 (공백 2개 이상)
    private val PAREN_BLANK = Regex("""([\p{L}\p{N}]{1,10})\s*[(\（]\s{2,}[)\）]""")

    // 템플릿 변수: {{key}}
    private val TEMPLATE_VAR = Regex("""\{\{(.+?)}}""")

    // 빈 콜론: "레이블:" 이고 텍스트가 여기서 끝남
    private val COLON_EMPTY = Regex("""([\p{L}]{1,10})\s*[:：]\s*$""")

    /**
     * Fields come back in scan order: body paragraphs, then tables, then headers, then footers.
     */
    fun scan(path: String): List<DetectedField> {
        val file = File(path)
        val fields = mutableListOf<DetectedField>()

        /**
         * Opening the stream throws if the path does not exist or is not readable, and use closes
         * it even when parsing fails.
         */
        file.inputStream().use { fis ->
            val doc = XWPFDocument(fis)

            // 본문 단락 스캔
            doc.paragraphs.forEachIndexed { idx, para ->
                scanParagraph(para, "body.p[$idx]", fields)
            }

            // 테이블 스캔
            doc.tables.forEachIndexed { tIdx, table ->
                scanTable(table, "body.table[$tIdx]", fields)
            }

            // 머리글/바닥글 스캔
            doc.headerList.forEach { header ->
                header.paragraphs.forEachIndexed { idx, para ->
                    scanParagraph(para, "header.p[$idx]", fields)
                }
            }
            // As with headers, the paragraph index restarts for each footer and the footer number
            // is not part of the location, so two footers can produce the same location string.
            doc.footerList.forEach { footer ->
                footer.paragraphs.forEachIndexed { idx, para ->
                    scanParagraph(para, "footer.p[$idx]", fields)
                }
            }

            doc.close()
        }
        return fields
    }

    private fun scanParagraph(para: XWPFParagraph, location: String, fields: MutableList<DetectedField>) {
        val text = para.text ?: return
        if (text.isBlank()) return

        // 1. 밑줄 빈칸
        UNDERLINE_BLANK.findAll(text).forEach { m ->
            val label = m.groupValues[1].trim().trimEnd(':', '：')
            // Example: for "성명 : _____" the label group captures "성명 ", and trimming leaves "성명",
            // which maps to the key "name". The label group also accepts spaces, so a label can
            // take in up to 20 characters of the words before the underline.
            fields += DetectedField(
                location = location,
                label = label,
                pattern = "underline",
                context = text.trim(),
                suggestedKey = guessKey(label)
            )
        }

        // 2. 괄호 빈칸
        PAREN_BLANK.findAll(text).forEach { m ->
            val label = m.groupValues[1].trim()
            // The parentheses must hold at least two whitespace characters. "소속 (    )" yields
            // "소속" and the key "company", while "( )" with one space is not matched.
            fields += DetectedField(
                location = location,
                label = label,
                pattern = "parenthesis",
                context = text.trim(),
                suggestedKey = guessKey(label)
            )
        }

        // 3. 템플릿 변수
        TEMPLATE_VAR.findAll(text).forEach { m ->
            val varName = m.groupValues[1].trim()
            // The lazy match splits "{{a}} {{b}}" into two fields. Otherwise it would form a
            // single "a}} {{b" field.
            fields += DetectedField(
                location = location,
                label = varName,
                pattern = "template",
                context = text.trim(),
                suggestedKey = guessKey(varName)
            )
        }

        // 4. 빈 콜론 (단락이 "레이블:"로 끝남)
        COLON_EMPTY.findAll(text).forEach { m ->
            val label = m.groupValues[1].trim()
            // This step runs last so that it can skip a label already found at the same location.
            // Example: a table cell "날짜:" with an empty right neighbour first gets a
            // table_empty_cell field labelled "날짜", so the cell paragraph's colon match is
            // dropped.
            if (label.length in 1..10 && fields.none { it.label == label && it.location == location }) {
                fields += DetectedField(
                    location = location,
                    label = label,
                    pattern = "colon_empty",
                    context = text.trim(),
                    suggestedKey = guessKey(label)
                )
            }
        }
    }

    /**
     * The field is recorded at the label cell's location, not at the empty cell's. The last cell
     * of a row can never be a label.
     */
    private fun scanTable(table: XWPFTable, location: String, fields: MutableList<DetectedField>) {
        table.rows.forEachIndexed { rIdx, row ->
            val cells = row.tableCells
            cells.forEachIndexed { cIdx, cell ->
                val cellText = cell.text.trim()

                // 이 셀이 레이블이고, 다음 셀이 비어있으면 → 빈 셀 감지
                if (cellText.isNotBlank() && cIdx + 1 < cells.size) {
                    val nextCell = cells[cIdx + 1].text.trim()
                    if (nextCell.isBlank() || nextCell.matches(Regex("^[_\\s\u3000]+$"))) {
                        val cellLoc = "$location.row[$rIdx].cell[$cIdx]"
                        fields += DetectedField(
                            location = cellLoc,
                            label = cellText.trimEnd(':', '：', ' '),
                            pattern = "table_empty_cell",
                            context = "[$cellText] | [$nextCell]",
                            suggestedKey = guessKey(cellText.trimEnd(':', '：', ' '))
                        )
                    }
                }

                // 셀 안의 밑줄/괄호 패턴도 스캔
                cell.paragraphs.forEach { para ->
                    scanParagraph(para, "$location.row[$rIdx].cell[$cIdx]", fields)
                }
            }
        }
    }

    /** 레이블 텍스트에서 추론 가능한 데이터 키 매핑 */
    private fun guessKey(label: String): String? {
        // Only plain spaces are removed, and only cased letters such as Latin change with
        // lowercase.
        val normalized = label.replace(" ", "").lowercase()
        return LABEL_KEY_MAP.entries.firstOrNull { (pattern, _) ->
            normalized.contains(pattern)
        }?.value
    }

    /**
     * Entries are tried in declaration order and the first substring hit wins. Example: "회사명 및 성명"
     * becomes "회사명및성명", which matches "성명" before "회사" and so gets "name". "E-mail Address" hits
     * "address" before "email".
     */
    internal val LABEL_KEY_MAP = mapOf(
        "이름" to "name", "성명" to "name", "name" to "name",
        "주소" to "address", "address" to "address",
        "연락처" to "phone", "전화" to "phone", "phone" to "phone", "핸드폰" to "phone", "휴대" to "phone",
        "이메일" to "email", "email" to "email", "메일" to "email",
        "생년월일" to "birth_date", "생년" to "birth_date",
        "주민등록" to "resident_id",
        "사업자" to "business_number", "사업자번호" to "business_number",
        "회사" to "company", "소속" to "company", "기관" to "company",
        "직위" to "title", "직책" to "title",
        "차량" to "car_number", "차량번호" to "car_number",
        "서명" to "signature", "인" to "signature", "sign" to "signature",
        "날짜" to "date", "일자" to "date", "date" to "date", "계약일" to "date", "작성일" to "date", "발행일" to "date",
    )

    /**
     * 스캔 결과를 JSON 형식으로 출력.
     */
    fun toJson(fields: List<DetectedField>): JsonArray = JsonArray(fields.map { f ->
        buildJsonObject {
            put("location", JsonPrimitive(f.location))
            put("label", JsonPrimitive(f.label))
            put("pattern", JsonPrimitive(f.pattern))
            put("context", JsonPrimitive(f.context))
            // The suggested_key property is left out entirely, rather than written as null, when
            // no key was guessed.
            f.suggestedKey?.let { put("suggested_key", JsonPrimitive(it)) }
        }
    })
}
