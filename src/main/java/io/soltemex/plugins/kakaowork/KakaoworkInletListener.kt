/*
 * Receives Kakaowork webhook callbacks, turns each one into an InboundEvent for the runtime
 * handler, and supplies a sender that posts replies back into the conversation. Config, app key
 * and client are built lazily on first use. start and stop only toggle a shared atomic flag, and
 * handleWebhook drops every payload while that flag is off, so start must come first.
 */
package io.soltemex.plugins.kakaowork

import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender
import io.soltemex.inlet.KakaoworkChannelConfig
import io.soltemex.inlet.ReplyTarget
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Kakaowork Bot Inlet Listener — webhook mode.
 *
 * This listener holds no long-lived connection: [start] only logs and
 * flips the running flag; [stop] flips it off. Messages arrive via
 * [handleWebhook], which forwards them to the runtime onMessage handler.
 */
class KakaoworkInletListener(
    private val config: InletConfig,
    private val onMessage: suspend (InboundEvent, InletResponseSender) -> Unit,
) : InletListener {
    override val channelType: String = "kakaowork"
    override val inletId: Long = config.inletId

    /**
     * Shared by start, stop and handleWebhook, and false until start runs.
     */
    private val running = AtomicBoolean(false)
    /**
     * ignoreUnknownKeys lets the config JSON carry keys that KakaoworkChannelConfig does not
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val channelConfig: KakaoworkChannelConfig by lazy {
        // A blank string or a literal {} yields defaults without parsing, while any other text is
        // decoded and its errors reach whichever member first reads channelConfig.
        if (config.channelConfigJson.isBlank() || config.channelConfigJson == "{}") {
            KakaoworkChannelConfig()
        } else {
            json.decodeFromString<KakaoworkChannelConfig>(config.channelConfigJson)
        }
    }

    /** Kakaowork App Key — channelConfig preferred, env fallback. */
    private val effectiveAppKey: String by lazy {
        // A blank appKey counts as absent, so the env var is tried next, and if both are missing,
        // error throws IllegalStateException.
        channelConfig.appKey.takeIf { it.isNotBlank() }
            ?: System.getenv("SOLTEMEX_PLUGIN_KAKAOWORK_APP_KEY")
            ?: error("Kakaowork inlet requires appKey in channelConfig OR SOLTEMEX_PLUGIN_KAKAOWORK_APP_KEY env var")
    }

    /**
     * If resolving the key throws, the lazy stays uninitialized and the next access tries again.
     */
    internal val client: KakaoworkClient by lazy {
        KakaoworkClient(effectiveAppKey)
    }

    override suspend fun start() {
        // getAndSet makes repeated or concurrent calls return early without probing or logging
        // again.
        if (running.getAndSet(true)) return
        // Cheap API call; its outcome is ignored
        runCatching { client.findUserByEmail("ping@example.invalid") }
        // Reading channelConfig here forces its decode, so a malformed config throws from start
        // after the flag is already set.
        println("[KAKAOWORK-INLET] Webhook mode ready (inletId=$inletId, allowedUserIds=${channelConfig.allowedUserIds})")
    }

    override suspend fun stop() {
        running.set(false)
        println("[KAKAOWORK-INLET] Stopped (inletId=$inletId)")
    }

    override fun isRunning(): Boolean = running.get()

    /**
     * Webhook handler: parse the callback payload, dispatch it to the
     * runtime, and post the reply back to the originating conversation.
     *
     * Button clicks are treated as virtual inbound messages with content like
     * `[KAKAOWORK_ACTION] action_id=... value=...`.
     */
    override suspend fun handleWebhook(payload: JsonObject) {
        println("[KAKAOWORK-INLET] handleWebhook ENTERED (inletId=$inletId, running=${running.get()})"); println("[KAKAOWORK-INLET] PAYLOAD_FULL: ${payload}")
        // Callbacks before start or after stop are logged and dropped without dispatch.
        if (!running.get()) {
            println("[KAKAOWORK-INLET] not running, returning")
            return
        }

        // Fields are read from the top level first, then from "message" / "actions[0]".
        val msgObj = payload["message"] as? JsonObject

        // The order is react_user_id, then user_id, then message.user_id, and the callback is
        // skipped if none of them is a JSON primitive.
        val userId = (payload["react_user_id"] as? JsonPrimitive)?.content
            ?: (payload["user_id"] as? JsonPrimitive)?.content
            ?: (msgObj?.get("user_id") as? JsonPrimitive)?.content
            ?: run {
                println("[KAKAOWORK-INLET] payload missing user_id — skip")
                return
            }
        // A top-level conversation_id beats message.conversation_id.
        val conversationId = (payload["conversation_id"] as? JsonPrimitive)?.content
            ?: (msgObj?.get("conversation_id") as? JsonPrimitive)?.content
            ?: run {
                println("[KAKAOWORK-INLET] payload missing conversation_id — skip")
                return
            }

        // Extract action info: prefer top-level fields, then actions[0].
        val firstAction = (payload["actions"] as? JsonArray)?.firstOrNull() as? JsonObject
        // Only actions[0] is consulted, and a missing id becomes "unknown" rather than skipping
        // the callback.
        val actionId = (payload["action_name"] as? JsonPrimitive)?.content
            ?: (payload["action_id"] as? JsonPrimitive)?.content
            ?: (firstAction?.get("action_name") as? JsonPrimitive)?.content
            ?: (firstAction?.get("action_id") as? JsonPrimitive)?.content
            ?: "unknown"
        val value = (payload["value"] as? JsonPrimitive)?.content
            ?: (firstAction?.get("value") as? JsonPrimitive)?.content
            ?: ""

        // allowedUserIds gate
        if (channelConfig.allowedUserIds.isNotEmpty() && userId !in channelConfig.allowedUserIds) {
            // An empty allowedUserIds lets everyone through, otherwise the id must match an entry
            // exactly.
            println("[KAKAOWORK-INLET] user $userId not in allowedUserIds — skip")
            return
        }

        val senderName = "Kakaowork User"
        // For example, action_name approve with value 7 gives "[KAKAOWORK_ACTION]
        // action_id=approve value=7".
        val virtualMessage = "[KAKAOWORK_ACTION] action_id=$actionId value=$value"
        // The raw payload text is cut to its first 2000 characters, and replyTo carries the
        // conversation id for replies.
        val event = InboundEvent(
            channelType = "kakaowork",
            senderId = userId,
            senderName = senderName,
            message = virtualMessage,
            metadata = mapOf(
                "conversation_id" to conversationId,
                "action_id" to actionId,
                "value" to value,
                "raw" to payload.toString().take(2000),
            ),
            replyTo = ReplyTarget("kakaowork", conversationId, null),
        )

        // Response sender: posts the reply to the reply target's channel.
        val sender = object : InletResponseSender {
            // This uses the replyTo it is given rather than the captured conversationId.
            override suspend fun sendReply(replyTo: ReplyTarget, msg: String) {
                // Send failures are logged and swallowed, so they never propagate into onMessage.
                runCatching {
                    client.sendMessage(
                        buildJsonObject {
                            put("conversation_id", replyTo.channelId)
                            put("text", msg)
                        }
                    )
                }.onFailure {
                    println("[KAKAOWORK-INLET] Failed to reply: ${it.message}")
                }
            }
        }

        // Handler exceptions are logged so that handleWebhook returns normally.
        try {
            onMessage(event, sender)
        } catch (e: Exception) {
            println("[KAKAOWORK-INLET] onMessage handler error: ${e.message}")
        }
    }
}
