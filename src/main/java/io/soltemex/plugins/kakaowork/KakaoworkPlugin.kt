/*
 * Registers the Kakaowork integration with the host as a plugin that is both a connector and an
 * inlet. The host gets an executor from createExecutor and an inbound listener from
 * createInletListener. Each call builds a new object from the config it is given, and this class
 * holds no state. executorMeta and actions describe the same six actions, giving risk levels and
 * parameter lists that the host can read before running anything.
 */
package io.soltemex.plugins.kakaowork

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
 * Kakaowork plugin entry point: provides both a connector (executor) and an inlet listener.
 */
class KakaoworkPlugin : SoltemexPlugin {

    /**
     * Same string as the executor type in executorMeta.
     */
    override val pluginId = "kakaowork"
    override val displayName = "카카오워크 (Kakaowork)"
    override val version = "1.0.0"
    /**
     * Both kinds are listed because this class backs both factory methods below.
     */
    override val kinds = setOf(PluginKind.CONNECTOR, PluginKind.INLET)

    /**
     * A fresh executor is built on every call, and the config is passed through unchanged.
     */
    override fun createExecutor(config: PluginConfig): Executor {
        return KakaoworkExecutor(config)
    }

    override fun createInletListener(
        config: InletConfig,
        onMessage: suspend (InboundEvent, InletResponseSender) -> Unit
    ): InletListener {
        // onMessage goes to the listener as is, and the listener decides when to call it with each
        // InboundEvent and a sender for replies.
        return KakaoworkInletListener(config, onMessage)
    }

    /**
     * The keys of actionRiskLevels are the action names in actions(), with the same levels.
     * Editing one list means editing the other. The overall MEDIUM equals the highest per-action
     * level.
     */
    override fun executorMeta(): ExecutorMeta = ExecutorMeta(
        type = "kakaowork",
        name = "KakaoworkExecutor",
        capabilities = setOf(Capability.READ, Capability.WRITE),
        idempotent = false,
        riskLevel = RiskLevel.MEDIUM,
        stepType = StepType.PLUGIN,
        description = "카카오워크 REST API — 메시지 발송 / 사용자·대화방 조회",
        actionRiskLevels = mapOf(
            "send_message" to RiskLevel.MEDIUM,
            "send_message_by_email" to RiskLevel.MEDIUM,
            "open_conversation" to RiskLevel.LOW,
            "list_conversations" to RiskLevel.LOW,
            "list_users" to RiskLevel.LOW,
            "find_user_by_email" to RiskLevel.LOW
        )
    )

    /**
     * There are six actions in all. open_conversation is rated LOW yet carries WRITE, because it
     * may create a DM room. For user_ids, the description accepts a comma-separated list or a JSON
     * array.
     */
    override fun actions(): List<PluginAction> = listOf(
        PluginAction(
            name = "send_message",
            description = "카카오워크 대화방에 메시지 발송. conversation_id + text 필수.",
            riskLevel = RiskLevel.MEDIUM,
            capabilities = setOf(Capability.WRITE),
            requiredParams = listOf("conversation_id", "text"),
            optionalParams = listOf("blocks")
        ),
        PluginAction(
            name = "send_message_by_email",
            description = "이메일로 사용자 찾아 자동 DM 발송 (대화방 자동 생성). email + text 필수.",
            riskLevel = RiskLevel.MEDIUM,
            capabilities = setOf(Capability.WRITE),
            requiredParams = listOf("email", "text"),
            optionalParams = listOf("blocks")
        ),
        PluginAction(
            name = "open_conversation",
            description = "DM 대화방 열기 (없으면 생성). user_ids 필수 (콤마 구분 또는 JSON array).",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.WRITE),
            requiredParams = listOf("user_ids"),
            optionalParams = emptyList()
        ),
        PluginAction(
            name = "list_conversations",
            description = "대화방 목록 (DM/그룹 채팅)",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = emptyList(),
            optionalParams = listOf("limit")
        ),
        PluginAction(
            name = "list_users",
            description = "워크스페이스 사용자 목록",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = emptyList(),
            optionalParams = listOf("limit", "cursor")
        ),
        PluginAction(
            name = "find_user_by_email",
            description = "이메일로 사용자 정보 조회 (user_id 알아내기용)",
            riskLevel = RiskLevel.LOW,
            capabilities = setOf(Capability.READ),
            requiredParams = listOf("email"),
            optionalParams = emptyList()
        )
    )
}
