/*
 * Registers Discord with the plugin SPI both as a connector, through a `DiscordExecutor` built
 * from the plugin config, and as an inlet, through a `DiscordInletListener` that passes each
 * incoming message to the supplied callback. It also describes the executor's capabilities and
 * per-action risk levels, along with a catalogue of the four actions and their params. The action
 * names here are the same strings that `DiscordExecutor.execute` dispatches on.
 */
package io.soltemex.plugins.discord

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
 * Discord Plugin Entry — Plugin SPI 등록 진입점.
 *
 * `PluginKind.CONNECTOR` (Executor, createExecutor) + `PluginKind.INLET` (createInletListener).
 * 봇 토큰 1개 (Bot User Token) 을 SOLTEMEX_PLUGIN_DISCORD_BOT_TOKEN 으로 받음.
 */
class DiscordPlugin : SoltemexPlugin {
    /**
     * This id is the same value `DiscordExecutor.canHandle` compares against `step.pluginId`, so
     * changing one requires changing the other.
     */
    override val pluginId: String = "discord"
    override val displayName: String = "Discord (Bot)"
    override val version: String = "1.0.0"

    /**
     * Both kinds are declared, which is why this plugin implements both `createExecutor` and
     * `createInletListener`.
     */
    override val kinds: Set<PluginKind> = setOf(PluginKind.CONNECTOR, PluginKind.INLET)

    /**
     * Each call builds a new executor, which reads its token from the given config or the
     * environment at that moment.
     */
    override fun createExecutor(config: PluginConfig): Executor = DiscordExecutor(config)

    /** inlet listener 생성 — 수신 메시지는 onMessage 로 전달. */
    override fun createInletListener(
        config: InletConfig,
        onMessage: suspend (InboundEvent, InletResponseSender) -> Unit,
    ): InletListener = DiscordInletListener(config, onMessage)

    /**
     * The actionRiskLevels keys must match the action names dispatched in DiscordExecutor.execute.
     */
    override fun executorMeta(): ExecutorMeta = ExecutorMeta(
        type = "discord",
        name = "DiscordExecutor",
        capabilities = setOf(Capability.READ, Capability.WRITE),
        idempotent = false,
        riskLevel = RiskLevel.MEDIUM,
        stepType = StepType.PLUGIN,
        description = "Discord REST API — 채널 메시지 발송 + guild/channel 조회",
        actionRiskLevels = mapOf(
            "send_message" to RiskLevel.MEDIUM,
            "list_guilds" to RiskLevel.LOW,
            "list_channels" to RiskLevel.LOW,
            "get_channel" to RiskLevel.LOW,
        ),
    )

    /**
     * The catalogue lists only `channel_id` as required for `send_message`, although the executor
     * also rejects a step that has neither `content` nor `text`. It lists `guild_id` as required
     * for `list_channels`, although the executor resolves it itself when the bot belongs to
     * exactly one guild.
     */
    override fun actions(): List<PluginAction> = listOf(
        PluginAction(
            name = "send_message",
            description = "Discord 채널에 메시지 발송. channel_id + content (또는 text) 필수.",
            riskLevel = RiskLevel.MEDIUM,
            capabilities = setOf(Capability.WRITE),
            requiredParams = listOf("channel_id"),
            optionalParams = listOf("content", "text", "tts"),
        ),
        PluginAction(
            name = "list_guilds",
            description = "봇이 참여한 guild (서버) 목록",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = emptyList(),
        ),
        PluginAction(
            name = "list_channels",
            description = "guild 의 채널 목록. guild_id 필수.",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = listOf("guild_id"),
        ),
        PluginAction(
            name = "get_channel",
            description = "채널 상세 조회",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = listOf("channel_id"),
        ),
    )
}
