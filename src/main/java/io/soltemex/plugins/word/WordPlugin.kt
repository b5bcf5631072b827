/*
 * Registers a document plugin whose executor handles five .docx actions, and describes those
 * actions to the host. createExecutor builds a WordExecutor from the supplied config. executorMeta
 * and actions publish the same five action names, each with a risk level, capabilities and
 * parameters. The risk of each action is stated twice, once in the executorMeta map and once on
 * its PluginAction, so a change to one needs the same change to the other.
 */
package io.soltemex.plugins.word

import io.soltemex.execution.Capability
import io.soltemex.execution.Executor
import io.soltemex.execution.ExecutorMeta
import io.soltemex.execution.RiskLevel
import io.soltemex.execution.StepType
import io.soltemex.plugin.PluginAction
import io.soltemex.plugin.PluginConfig
import io.soltemex.plugin.PluginKind
import io.soltemex.plugin.SoltemexPlugin

/**
 * WordPlugin — MS Word (.docx) 문서 생성/편집/읽기 플러그인 (StepType.PLUGIN)
 *
 * SoltemexPlugin SPI 구현.
 *
 * 액션 (5):
 *  - generate        (MEDIUM) 새 Word 문서 생성 (JSON → .docx)
 *  - fill_template   (MEDIUM) .docx 템플릿의 {{변수}} 처리
 *  - read            (LOW)    .docx → 텍스트/테이블 JSON 추출
 *  - scan_fields     (LOW)    문서의 빈칸/필드 자동 탐지
 *  - fill_fields     (MEDIUM) 일반 .docx의 빈칸 필드에 값 기입
 */
class WordPlugin : SoltemexPlugin {
    override val pluginId = "word"
    override val displayName = "Word (Document Generation)"
    override val version = "1.0.0"
    override val kinds = setOf(PluginKind.DOCUMENT)

    /**
     * Each call returns a new WordExecutor holding the given config, and this class keeps no
     * executor of its own.
     */
    override fun createExecutor(config: PluginConfig): Executor = WordExecutor(config)

    /**
     * The overall MEDIUM risk equals the highest per-action level in the map. That map runs from
     * LOW for the reading actions read and scan_fields to MEDIUM for generate, fill_template and
     * fill_fields, which write files. READ plus WRITE is the union of the capabilities the actions
     * declare.
     */
    override fun executorMeta() = ExecutorMeta(
        pluginId,
        "WordExecutor",
        setOf(Capability.READ, Capability.WRITE),
        false,
        RiskLevel.MEDIUM,
        StepType.PLUGIN,
        "Word .docx 문서 생성 / 템플릿 변수 치환 / 읽기 / 빈칸 탐지 및 자동 기입",
        mapOf(
            "generate" to RiskLevel.MEDIUM,
            "fill_template" to RiskLevel.MEDIUM,
            "read" to RiskLevel.LOW,
            "scan_fields" to RiskLevel.LOW,
            "fill_fields" to RiskLevel.MEDIUM,
        )
    )

    /**
     * The description texts are meant for whoever invokes the actions. The rules they state are
     * not enforced here: scan_fields must run before fill_fields, fill_template needs a template
     * with {{...}} placeholders, and fill_fields keys prefer suggested_key, then label, then
     * location.
     */
    override fun actions() = listOf(
        PluginAction(
            "generate",
            "JSON 구조 → .docx 파일 생성 (제목/섹션/문단/bullet/표)",
            RiskLevel.MEDIUM,
            setOf(Capability.WRITE),
            listOf("path", "document"),
            listOf("font_family", "font_size")
        ),
        PluginAction(
            "fill_template",
            "{{변수}} 플레이스홀더가 있는 .docx 템플릿 전용. 반드시 {{...}} 패턴이 포함된 템플릿 파일을 대상으로 사용. 일반 문서의 빈칸 기입은 scan_fields→fill_fields를 사용할 것. params: variables(JSON object), output_path(저장 경로). template_path 또는 라이브러리명(template+visibility) 지정.",
            RiskLevel.MEDIUM,
            setOf(Capability.READ, Capability.WRITE),
            listOf("variables", "output_path"),
            listOf("template_path", "template", "visibility", "owner_id", "project_id")
        ),
        PluginAction(
            "read",
            ".docx 파일 → 텍스트/테이블 JSON 추출",
            RiskLevel.LOW,
            setOf(Capability.READ),
            listOf("path"),
            listOf("include_tables")
        ),
        PluginAction(
            "scan_fields",
            ".docx 문서의 빈칸/필드 자동 탐지 (밑줄, 괄호, 템플릿 변수, 빈 테이블 셀). 결과의 suggested_key(우선) 또는 label을 fill_fields의 values 키로 사용할 것. location 키도 허용되지만 suggested_key 사용을 권장.",
            RiskLevel.LOW,
            setOf(Capability.READ),
            listOf("path")
        ),
        PluginAction(
            name = "fill_fields",
            description = "일반 .docx 문서의 빈칸(밑줄/괄호/빈 셀)에 값 기입. 반드시 scan_fields를 먼저 호출하여 빈칸 목록과 키를 확인한 뒤 이 액션을 호출할 것 (scan_fields 없이 직접 호출 금지). params: path(원본 docx), output_path(결과 저장 경로), values(JSON object — scan_fields 결과의 suggested_key(우선) 또는 label 또는 location을 키로 사용). 선택: signature_image(서명 이미지 경로).",
            riskLevel = RiskLevel.MEDIUM,
            capabilities = setOf(Capability.READ, Capability.WRITE),
            requiredParams = listOf("path", "output_path", "values"),
            optionalParams = listOf("signature_image")
        )
    )
}
