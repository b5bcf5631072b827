/*
 * Registers the PowerPoint document plugin. It declares the plugin's identity and kind, hands out
 * a PowerpointExecutor built from the given config, and describes three actions (generate,
 * fill_template and read) with their risk levels and capabilities. The executor metadata and the
 * action list both name the same three actions, so adding or renaming an action means changing
 * both places.
 */
package io.soltemex.plugins.powerpoint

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
 * Powerpoint Plugin — 파워포인트 생성 (.pptx).
 *
 * - generate: JSON 구조 → .pptx 파일 생성
 * - fill_template: 템플릿 변수 치환
 * - read: 슬라이드별 텍스트 추출
 */
class PowerpointPlugin : SoltemexPlugin {

    override val pluginId = "powerpoint"
    override val displayName = "PowerPoint (Presentation Generation)"
    override val version = "1.0.0"
    override val kinds = setOf(PluginKind.DOCUMENT)

    /**
     * Each call builds a new executor from the config passed in; nothing is cached here.
     */
    override fun createExecutor(config: PluginConfig): Executor =
        PowerpointExecutor(config)

    /**
     * The final map gives a risk level per action name. Its keys must match the names used in
     * actions(), where read is the only LOW action.
     */
    override fun executorMeta() = ExecutorMeta(
        "powerpoint",
        "PowerpointExecutor",
        setOf(Capability.READ, Capability.WRITE),
        false,
        RiskLevel.MEDIUM,
        StepType.PLUGIN,
        "PowerPoint .pptx 생성 / 템플릿 변수 치환 / 읽기",
        mapOf(
            "generate" to RiskLevel.MEDIUM,
            "fill_template" to RiskLevel.MEDIUM,
            "read" to RiskLevel.LOW,
        )
    )

    override fun actions() = listOf(
        PluginAction(
            "generate",
            "JSON 구조 → .pptx 파일 생성 (title/content/table/chart 슬라이드)",
            RiskLevel.MEDIUM,
            setOf(Capability.WRITE),
            listOf("path", "document"),
        ),
        PluginAction(
            "fill_template",
            "기존 .pptx 템플릿의 {{변수}} 를 값으로 치환하여 새 파일 생성. template_path 또는 라이브러리 이름(template=제안서 visibility=org) 사용 가능.",
            RiskLevel.MEDIUM,
            setOf(Capability.READ, Capability.WRITE),
            listOf("variables", "output_path"),
            listOf("template_path", "template", "visibility", "owner_id", "project_id"),
        ),
        PluginAction(
            "read",
            ".pptx 파일 → 슬라이드별 텍스트 JSON 추출",
            RiskLevel.LOW,
            setOf(Capability.READ),
            listOf("path"),
        ),
    )
}
