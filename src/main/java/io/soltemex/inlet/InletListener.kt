package io.soltemex.inlet

import kotlinx.serialization.json.JsonObject

/**
 * Inlet Listener 인터페이스
 *
 * 외부 채널에서 메시지를 수신합니다.
 */
interface InletListener {
    val channelType: String
    val inletId: Long
    suspend fun start()
    suspend fun stop()
    fun isRunning(): Boolean
    /**
     * The default does nothing, so listeners that receive no webhooks need not override it.
     */
    suspend fun handleWebhook(payload: JsonObject) {}
}
