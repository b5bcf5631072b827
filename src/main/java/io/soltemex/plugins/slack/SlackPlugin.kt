/*
 * Registers Slack as a plugin that both performs outbound actions and listens for inbound
 * messages. The host calls createExecutor to get a SlackExecutor for running actions, and
 * createInletListener to get a SlackInletListener that passes each inbound event and a response
 * sender to the given callback. executorMeta supplies plugin-wide metadata plus a risk level per
 * action, and actions describes each action's parameters. Both list the same seven action names
 * with the same levels. The plugin keeps no state, and each factory call builds a new object.
 */
package io.soltemex.plugins.slack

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
 * Slack Plugin
 *
 * PluginKind: CONNECTOR + INLET
 * - CONNECTOR: Slack 메시지 발송/읽기/검색
 * - INLET: Slack 수신 메시지 처리
 *
 * 토큰 구조:
 *   - BOT_TOKEN (xoxb-...): 기본 토큰
 *   - USER_TOKEN (xoxp-...): 사용자 권한 필요 API (search 등)
 */
class SlackPlugin : SoltemexPlugin {
    /**
     * pluginId is also used as ExecutorMeta.type, so renaming it changes the executor type as
     * well.
     */
    override val pluginId = "slack"
    override val displayName = "Slack Messaging"
    override val version = "1.0.0"
    /**
     * Both kinds are declared because this class provides both factories: createExecutor for
     * CONNECTOR and createInletListener for INLET.
     */
    override val kinds = setOf(PluginKind.CONNECTOR, PluginKind.INLET)

    /**
     * Builds a new executor on every call from the config it is given; nothing is cached here.
     */
    override fun createExecutor(config: PluginConfig): Executor {
        return SlackExecutor(config)
    }

    /**
     * The onMessage callback is a suspend function and is handed to the listener unchanged, so
     * this method never invokes it.
     */
    override fun createInletListener(
        config: InletConfig,
        onMessage: suspend (InboundEvent, InletResponseSender) -> Unit
    ): InletListener {
        return SlackInletListener(config, onMessage)
    }

    /**
     * The per-action levels here must stay in step with each PluginAction.riskLevel in actions().
     * delete_message is the only HIGH action and the only reason DELETE appears in capabilities.
     * idempotent is false: repeating an action sends, reacts or deletes again.
     */
    override fun executorMeta(): ExecutorMeta = ExecutorMeta(
        type = pluginId,
        name = "SlackExecutor",
        capabilities = setOf(Capability.READ, Capability.SEND, Capability.DELETE),
        idempotent = false,
        riskLevel = RiskLevel.MEDIUM,
        stepType = StepType.PLUGIN,
        description = "Slack 채널 메시지 발송/읽기/검색, 사용자 조회, 리액션",
        actionRiskLevels = mapOf(
            "send_message" to RiskLevel.MEDIUM,
            "read_messages" to RiskLevel.LOW,
            "search" to RiskLevel.LOW,
            "list_channels" to RiskLevel.LOW,
            "list_users" to RiskLevel.LOW,
            "add_reaction" to RiskLevel.LOW,
            "delete_message" to RiskLevel.HIGH
        )
    )

    /**
     * requiredParams names the parameters an action cannot run without, and optionalParams names
     * the ones it accepts. list_channels and list_users take no required parameters. The
     * delete_message action names its message by ts, while add_reaction names its message by
     * timestamp. Per their descriptions, search needs the user token, and send_message's
     * token_type chooses whether to post as the bot or as the user.
     */
    override fun actions(): List<PluginAction> = listOf(
        PluginAction(
            name = "send_message",
            description = "Slack 채널 또는 DM에 메시지 발송 (Bot Token: 봇 이름으로, User Token: 사용자 이름으로)",
            riskLevel = RiskLevel.MEDIUM,
            capabilities = setOf(Capability.SEND),
            requiredParams = listOf("channel", "text"),
            optionalParams = listOf("thread_ts", "token_type")
        ),
        PluginAction(
            name = "read_messages",
            description = "Slack 채널의 최근 메시지 읽기 (conversations.history)",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = listOf("channel"),
            optionalParams = listOf("limit", "oldest", "latest")
        ),
        PluginAction(
            name = "search",
            description = "Slack 메시지 검색 (User Token 필요, search.messages API)",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = listOf("query"),
            optionalParams = listOf("count", "sort", "sort_dir")
        ),
        PluginAction(
            name = "list_channels",
            description = "워크스페이스의 채널 목록 조회",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = listOf(),
            optionalParams = listOf("limit", "types")
        ),
        PluginAction(
            name = "list_users",
            description = "워크스페이스의 사용자 목록 조회",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = listOf(),
            optionalParams = listOf("limit")
        ),
        PluginAction(
            name = "add_reaction",
            description = "메시지에 이모지 리액션 추가",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.SEND),
            requiredParams = listOf("channel", "timestamp", "name"),
            optionalParams = listOf()
        ),
        PluginAction(
            name = "delete_message",
            description = "메시지 삭제 (위험 - HIGH riskLevel)",
            riskLevel = RiskLevel.HIGH,
            capabilities = setOf(Capability.DELETE),
            requiredParams = listOf("channel", "ts"),
            optionalParams = listOf()
        )
    )
}
