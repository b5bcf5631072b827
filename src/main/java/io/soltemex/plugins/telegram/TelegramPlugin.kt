/*
 * Describes a Telegram bot plugin to the host and builds its working parts. One class declares the
 * plugin's identity and kinds, and also acts as a factory: each call to createExecutor or
 * createInletListener returns a new object built from the given config, and the two share no state
 * here. executorMeta and actions describe the same five actions at two levels, first the executor
 * as a whole and then each action with its parameters.
 */
package io.soltemex.plugins.telegram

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
 * TelegramPlugin - Telegram Bot Connector + Inlet
 *
 * Connector: 메시지/사진/문서 발송 + 수신 업데이트 폴링
 */
class TelegramPlugin : SoltemexPlugin {

    override val pluginId = "telegram"
    override val displayName = "Telegram (Bot)"
    override val version = "1.0.0"
    /**
     * Both kinds are declared, so this one plugin supplies an outbound executor and an inbound
     * listener.
     */
    override val kinds: Set<PluginKind> = setOf(PluginKind.CONNECTOR, PluginKind.INLET)

    /**
     * A new TelegramExecutor is made on each call, and the plugin keeps no reference to it.
     */
    override fun createExecutor(config: PluginConfig): Executor {
        return TelegramExecutor(config)
    }

    override fun createInletListener(
        config: InletConfig,
        onMessage: suspend (InboundEvent, InletResponseSender) -> Unit
    ): InletListener {
        // The onMessage callback is handed to the listener as is, and it takes each InboundEvent
        // together with an InletResponseSender.
        return TelegramInletListener(config, onMessage)
    }

    override fun executorMeta(): ExecutorMeta {
        // The overall capabilities, READ and WRITE, are the union of those of the five actions.
        // The overall MEDIUM level equals the highest level in actionRiskLevels, where only get_me
        // and get_updates are LOW.
        return ExecutorMeta(
            type = "telegram",
            name = "TelegramExecutor",
            capabilities = setOf(Capability.READ, Capability.WRITE),
            idempotent = false,
            riskLevel = RiskLevel.MEDIUM,
            stepType = StepType.PLUGIN,
            description = "Telegram Bot API — 메시지/사진/문서 발송",
            actionRiskLevels = mapOf(
                "send_message" to RiskLevel.MEDIUM,
                "send_photo" to RiskLevel.MEDIUM,
                "send_document" to RiskLevel.MEDIUM,
                "get_me" to RiskLevel.LOW,
                "get_updates" to RiskLevel.LOW
            )
        )
    }

    /**
     * Each action name here matches a key of actionRiskLevels with the same risk level.
     * requiredParams lists what a call must carry: for example, send_photo needs chat_id and
     * photo, and caption is optional.
     */
    override fun actions(): List<PluginAction> {
        return listOf(
            PluginAction(
                name = "send_message",
                description = "Telegram chat 에 텍스트 메시지 발송. chat_id + text 필수.",
                riskLevel = RiskLevel.MEDIUM,
                capabilities = setOf(Capability.WRITE),
                requiredParams = listOf("chat_id", "text"),
                optionalParams = listOf("parse_mode", "disable_notification")
            ),
            PluginAction(
                name = "send_photo",
                description = "사진 발송 (URL 또는 file_id). chat_id + photo 필수.",
                riskLevel = RiskLevel.MEDIUM,
                capabilities = setOf(Capability.WRITE),
                requiredParams = listOf("chat_id", "photo"),
                optionalParams = listOf("caption")
            ),
            PluginAction(
                name = "send_document",
                description = "문서 발송 (URL 또는 file_id). chat_id + document 필수.",
                riskLevel = RiskLevel.MEDIUM,
                capabilities = setOf(Capability.WRITE),
                requiredParams = listOf("chat_id", "document"),
                optionalParams = listOf("caption")
            ),
            PluginAction(
                name = "get_me",
                description = "봇 자신 정보 조회",
                riskLevel = RiskLevel.LOW,
                capabilities = setOf(Capability.READ),
                requiredParams = emptyList()
            ),
            PluginAction(
                name = "get_updates",
                description = "수신 업데이트 폴링 (chat_id 알아내기 / 수동 polling)",
                riskLevel = RiskLevel.LOW,
                capabilities = setOf(Capability.READ),
                requiredParams = emptyList(),
                optionalParams = listOf("offset", "limit")
            )
        )
    }
}
