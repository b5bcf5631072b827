/*
 * Registers a LINE WORKS / NAVER WORKS integration with the host plugin system, working both as a
 * connector that runs outbound bot actions and as an inlet that takes inbound events. The host
 * reads the identity fields and declared kinds. It then asks for an executor through
 * createExecutor or a listener through createInletListener, each built from the config passed in.
 * The class keeps no mutable state between these calls. executorMeta and actions describe the same
 * five actions in two shapes: a per-action risk map and a per-action parameter list.
 */
package io.soltemex.plugins.lineworks

import io.soltemex.execution.Capability
import io.soltemex.execution.Executor
import io.soltemex.execution.ExecutorMeta
import io.soltemex.execution.RiskLevel
import io.soltemex.execution.StepType
import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender
import io.soltemex.plugin.PluginAction
import io.soltemex.plugin.PluginConfig
import io.soltemex.plugin.PluginKind
import io.soltemex.plugin.SoltemexPlugin

/**
 * LINE WORKS / NAVER WORKS plugin — connector + inlet.
 *
 * Executor actions:
 *   - send_message_to_user
 *   - send_message_to_channel
 *   - list_channels
 *   - get_user
 *   - get_bot_info
 */
class LineWorksPlugin : SoltemexPlugin {

    /**
     * The same string is used as the type in executorMeta.
     */
    override val pluginId: String = "lineworks"
    override val displayName: String = "LINE WORKS / NAVER WORKS"
    override val version: String = "1.0.0"
    /**
     * Both kinds are declared because the class supplies both an executor factory and an inlet
     * listener factory below.
     */
    override val kinds: Set<PluginKind> = setOf(
        PluginKind.CONNECTOR,
        PluginKind.INLET
    )

    /**
     * Each call builds a new LineWorksExecutor from the given config, and nothing is cached here.
     */
    override fun createExecutor(config: PluginConfig): Executor =
        LineWorksExecutor(config)

    /**
     * onMessage is handed to the listener unchanged; its signature pairs an InboundEvent with an
     * InletResponseSender.
     */
    override fun createInletListener(
        config: InletConfig,
        onMessage: suspend (InboundEvent, InletResponseSender) -> Unit
    ): InletListener =
        LineWorksInletListener(config, onMessage)

    /**
     * The overall MEDIUM level equals the highest per-action level, since the two send actions are
     * MEDIUM and the three reads are LOW. READ plus WRITE is the union of the capabilities in
     * actions(). idempotent is false for the executor as a whole, including its read-only actions.
     */
    override fun executorMeta(): ExecutorMeta = ExecutorMeta(
        type = "lineworks",
        name = "LineWorksExecutor",
        capabilities = setOf(Capability.READ, Capability.WRITE),
        idempotent = false,
        riskLevel = RiskLevel.MEDIUM,
        stepType = StepType.PLUGIN,
        description = "LINE WORKS / NAVER WORKS API — bot 메시지 발송 + 사용자/채널 조회",
        actionRiskLevels = mapOf(
            "send_message_to_user" to RiskLevel.MEDIUM,
            "send_message_to_channel" to RiskLevel.MEDIUM,
            "list_channels" to RiskLevel.LOW,
            "get_user" to RiskLevel.LOW,
            "get_bot_info" to RiskLevel.LOW
        )
    )

    /**
     * Action names and risk levels here must match the keys and values of actionRiskLevels in
     * executorMeta. Only list_channels takes optional params (domain_id, limit).
     */
    override fun actions(): List<PluginAction> = listOf(
        PluginAction(
            name = "send_message_to_user",
            description = "Bot → 사용자 DM. user_id + text 필수.",
            riskLevel = RiskLevel.MEDIUM,
            capabilities = setOf(Capability.WRITE),
            requiredParams = listOf("user_id", "text")
        ),
        PluginAction(
            name = "send_message_to_channel",
            description = "Bot → 채널 메시지. channel_id + text 필수.",
            riskLevel = RiskLevel.MEDIUM,
            capabilities = setOf(Capability.WRITE),
            requiredParams = listOf("channel_id", "text")
        ),
        PluginAction(
            name = "list_channels",
            description = "채널 목록 (선택: domain_id)",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = emptyList(),
            optionalParams = listOf("domain_id", "limit")
        ),
        PluginAction(
            name = "get_user",
            description = "사용자 정보 조회",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = listOf("user_id")
        ),
        PluginAction(
            name = "get_bot_info",
            description = "Bot 자신 정보",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = emptyList()
        )
    )
}
