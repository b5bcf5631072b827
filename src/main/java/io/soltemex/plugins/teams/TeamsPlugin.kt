/*
 * Registers the Teams connector under the id "teams" and builds a TeamsExecutor from each
 * PluginConfig it is given. It also publishes executor metadata and a catalog of six actions,
 * giving each one's risk level, capability and params. Action names, required params and risk
 * levels here have to stay in line with the when branches and param checks in TeamsExecutor.
 * Otherwise the catalog will advertise steps that fail or that are rated wrongly.
 */
package io.soltemex.plugins.teams

import io.soltemex.execution.Capability
import io.soltemex.execution.Executor
import io.soltemex.execution.ExecutorMeta
import io.soltemex.execution.RiskLevel
import io.soltemex.execution.StepType
import io.soltemex.plugin.PluginAction
import io.soltemex.plugin.PluginConfig
import io.soltemex.plugin.PluginKind
import io.soltemex.plugin.SoltemexPlugin

class TeamsPlugin : SoltemexPlugin {
    /**
     * Must equal the pluginId that TeamsExecutor.canHandle compares against, or the executor
     * accepts none of this plugin's steps.
     */
    override val pluginId = "teams"
    override val displayName = "Microsoft Teams"
    override val version = "1.0.0"
    override val kinds = setOf(PluginKind.CONNECTOR)

    /**
     * Each call makes a new executor, and each new executor reads the access token again at that
     * moment.
     */
    override fun createExecutor(config: PluginConfig): Executor = TeamsExecutor(config)

    /**
     * idempotent is false because repeating the send actions posts the message again. The overall
     * MEDIUM level matches the highest per-action level below.
     */
    override fun executorMeta(): ExecutorMeta = ExecutorMeta(
        type = "teams",
        name = "TeamsExecutor",
        capabilities = setOf(Capability.READ, Capability.WRITE),
        idempotent = false,
        riskLevel = RiskLevel.MEDIUM,
        stepType = StepType.PLUGIN,
        description = "Microsoft Teams (Graph API) — chat/channel 메시지 발송 + chat/team/channel 조회",
        actionRiskLevels = mapOf(
            "send_chat_message" to RiskLevel.MEDIUM,
            "send_channel_message" to RiskLevel.MEDIUM,
            "list_chats" to RiskLevel.LOW,
            "list_teams" to RiskLevel.LOW,
            "list_channels" to RiskLevel.LOW,
            "get_me" to RiskLevel.LOW
        )
    )

    /**
     * requiredParams list exactly what the executor rejects a step without. The optional
     * content_type falls back to "text" and top to 50.
     */
    override fun actions(): List<PluginAction> = listOf(
        PluginAction(
            name = "send_chat_message",
            description = "1:1 또는 그룹 chat 에 메시지. chat_id + text 필수.",
            riskLevel = RiskLevel.MEDIUM, capabilities = setOf(Capability.WRITE),
            requiredParams = listOf("chat_id", "text"),
            optionalParams = listOf("content_type")
        ),
        PluginAction(
            name = "send_channel_message",
            description = "Team 채널에 메시지. team_id + channel_id + text 필수.",
            riskLevel = RiskLevel.MEDIUM, capabilities = setOf(Capability.WRITE),
            requiredParams = listOf("team_id", "channel_id", "text"),
            optionalParams = listOf("content_type")
        ),
        PluginAction(
            name = "list_chats",
            description = "내 chat 목록 (1:1, 그룹 모두)",
            riskLevel = RiskLevel.LOW, capabilities = setOf(Capability.READ),
            requiredParams = emptyList(),
            optionalParams = listOf("top")
        ),
        PluginAction(
            name = "list_teams",
            description = "내가 가입한 team 목록",
            riskLevel = RiskLevel.LOW, capabilities = setOf(Capability.READ),
            requiredParams = emptyList()
        ),
        PluginAction(
            name = "list_channels",
            description = "team 의 channel 목록. team_id 필수.",
            riskLevel = RiskLevel.LOW, capabilities = setOf(Capability.READ),
            requiredParams = listOf("team_id")
        ),
        PluginAction(
            name = "get_me",
            description = "본인 프로필 (Microsoft account)",
            riskLevel = RiskLevel.LOW, capabilities = setOf(Capability.READ),
            requiredParams = emptyList()
        )
    )
}
