/*
 * Describes one template as its meta file stores it. The plugin decides the document kind, and
 * EXT_FOR_PLUGIN maps each of the three plugins to its accepted lowercase extensions; for example,
 * spreadsheet takes xlsx or xlsm, while word takes only docx.
 */
package io.soltemex.templates

import kotlinx.serialization.Serializable

/**
 * 템플릿 메타 — `{name}.meta.json` 의 내용 ([TemplateRegistry] 가 쓰고 읽는다).
 *
 * [createdAt] 은 ISO-8601 문자열, [ext] 는 소문자 확장자(점 없음).
 */
@Serializable
data class TemplateMetadata(
    val name: String,
    val plugin: String,
    val visibility: Visibility,
    val ownerId: String,
    val projectId: String? = null,
    val variables: List<String> = emptyList(),
    val fillableCells: List<FillableCell> = emptyList(),
    val description: String? = null,
    val createdAt: String,
    val ext: String,
) {
    companion object {
        /** 플러그인별 허용 확장자 (TemplateVariableExtractor 가 읽는 형식과 같다). */
        val EXT_FOR_PLUGIN: Map<String, Collection<String>> = mapOf(
            "word" to listOf("docx"),
            "powerpoint" to listOf("pptx"),
            "spreadsheet" to listOf("xlsx", "xlsm"),
        )
    }
}
