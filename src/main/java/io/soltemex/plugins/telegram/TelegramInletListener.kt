/*
 * Polls the Telegram Bot API for updates on a background daemon thread and turns each accepted
 * text message into an InboundEvent that is passed to onMessage, together with a reply sender that
 * posts back through sendMessage. start launches the loop once, and stop clears the running flag
 * and interrupts the thread. The channel config is resolved lazily on the polling thread, from
 * channelConfigJson or an environment variable, and the TelegramClient is built from it on first
 * use. lastUpdateId holds the highest update id seen, so each poll asks only for newer updates.
 */
package io.soltemex.plugins.telegram

import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender
import io.soltemex.inlet.ReplyTarget
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * TelegramInletListener — Polling inlet for Telegram Bot API.
 *
 * Polls getUpdates every 2 seconds on a daemon thread.
 *
 * channelConfig carries botToken and allowedUserIds.
 * Fallback: ENV SOLTEMEX_PLUGIN_TELEGRAM_BOT_TOKEN
 */
class TelegramInletListener(
    private val config: InletConfig,
    private val onMessage: suspend (InboundEvent, InletResponseSender) -> Unit,
) : InletListener {

    override val channelType = "telegram"
    override val inletId = config.inletId

    private val running = AtomicBoolean(false)
    /**
     * A value of 0 means no update has been seen yet, and pollOnce then omits the offset
     * parameter.
     */
    private val lastUpdateId = AtomicLong(0)
    private val json = Json { ignoreUnknownKeys = true }
    private var pollingThread: Thread? = null

    // Lazy-load channel config on first use
    private val channelConfig: TelegramChannelConfig by lazy {
        val raw = config.channelConfigJson
        // A blank string or the literal "{}" counts as no config, so only the bot token comes from
        // the environment and allowedUserIds keeps its default.
        if (raw.isNotBlank() && raw != "{}") {
            json.decodeFromString(TelegramChannelConfig.serializer(), raw)
        } else {
            val token = System.getenv("SOLTEMEX_PLUGIN_TELEGRAM_BOT_TOKEN")
                ?: throw IllegalStateException(
                    "Telegram inlet requires botToken in channelConfig OR " +
                    "SOLTEMEX_PLUGIN_TELEGRAM_BOT_TOKEN env var"
                )
            TelegramChannelConfig(botToken = token)
        }
    }

    private val client: TelegramClient by lazy {
        TelegramClient(channelConfig.botToken)
    }

    override suspend fun start() {
        // getAndSet makes a second start call a no-op while the flag is already set.
        if (running.getAndSet(true)) return

        val thread = Thread({
            // Reading the config here means a missing token is reported on the polling thread;
            // resetting running makes isRunning return false afterwards.
            val startupConfig = try {
                channelConfig
            } catch (e: Exception) {
                println("[TELEGRAM-INLET] Config error: ${e.message}")
                running.set(false)
                return@Thread
            }
            println("[TELEGRAM-INLET] Polling started (inletId=$inletId, allowedUserIds=${startupConfig.allowedUserIds})")
            while (running.get()) {
                try {
                    // runBlocking bridges the suspend pollOnce onto this plain thread. With
                    // timeout 0 each call returns at once, so the two-second sleep sets the pace.
                    runBlocking {
                        pollOnce()
                    }
                } catch (e: Exception) {
                    println("[TELEGRAM-INLET] Poll error: ${e.message}")
                }
                try {
                    Thread.sleep(2000)
                } catch (_: InterruptedException) {
                    // An interrupt from stop during the sleep ends the loop immediately instead of
                    // waiting for the next flag check.
                    break
                }
            }
        }, "telegram-inlet-$inletId").also {
            it.isDaemon = true
            it.start()
        }
        pollingThread = thread
    }

    override suspend fun stop() {
        running.set(false)
        pollingThread?.interrupt()
        // stop does not join the thread, so a batch already being processed runs to the end of
        // that poll.
        pollingThread = null
        println("[TELEGRAM-INLET] Stopped (inletId=$inletId)")
    }

    override fun isRunning(): Boolean = running.get()

    private suspend fun pollOnce() {
        // For example, after update 500 the offset is 501, which tells Telegram that updates up to
        // 500 are handled.
        val offset = lastUpdateId.get() + 1
        val params = buildJsonObject {
            if (offset > 1) put("offset", offset)
            put("limit", 100)
            put("timeout", 0)
        }

        val response = try {
            client.call("getUpdates", params)
        } catch (e: Exception) {
            // A failed call is dropped silently, and the next tick retries with the same offset.
            return
        }

        val result = response["result"] as? JsonArray ?: return

        for (update in result) {
            val updateObj = update.jsonObject
            val updateId = (updateObj["update_id"] as? JsonPrimitive)?.long ?: continue
            // The offset advances before any filtering, so non-text, disallowed or /start updates
            // are never fetched again.
            lastUpdateId.set(maxOf(lastUpdateId.get(), updateId))

            val message = updateObj["message"]?.jsonObject ?: continue
            val text = (message["text"] as? JsonPrimitive)?.content ?: continue

            val chat = message["chat"]?.jsonObject ?: continue
            val chatId = (chat["id"] as? JsonPrimitive)?.long ?: continue

            val from = message["from"]?.jsonObject
            // When the message has no sender object, the chat id is used as the sender id.
            val senderId = (from?.get("id") as? JsonPrimitive)?.content
                ?: chatId.toString()
            val senderName = (from?.get("first_name") as? JsonPrimitive)?.content
                ?: (from?.get("username") as? JsonPrimitive)?.content
                ?: "Telegram User"
            val messageId = (message["message_id"] as? JsonPrimitive)?.content

            // AllowList check
            val allowedUserIds = channelConfig.allowedUserIds
            // An empty allow-list admits everyone. A non-empty one rejects any sender id that does
            // not parse as a Long.
            if (allowedUserIds.isNotEmpty()) {
                val numericId = senderId.toLongOrNull()
                if (numericId == null || numericId !in allowedUserIds) {
                    continue
                }
            }

            // /start command — send welcome and skip pipeline
            if (text == "/start") {
                // A failed welcome message is ignored, and the update still counts as consumed.
                runCatching {
                    sendMessage(chatId, "안녕하세요 ${senderName}님! soltemex 봇입니다. 어떤 작업을 도와드릴까요?")
                }
                continue
            }

            val event = InboundEvent(
                channelType = channelType,
                senderId = senderId,
                senderName = senderName,
                message = text,
                metadata = mapOf("chat_id" to chatId.toString(), "message_id" to (messageId ?: "")),
                replyTo = ReplyTarget(channelType, chatId.toString(), messageId),
            )

            val sender = object : InletResponseSender {
                override suspend fun sendReply(replyTo: ReplyTarget, msg: String) {
                    runCatching {
                        // The reply target's channelId must parse as a Long; otherwise the failure
                        // is only logged.
                        val targetChatId = replyTo.channelId.toLong()
                        sendMessage(targetChatId, msg)
                    }.onFailure {
                        println("[TELEGRAM-INLET] Failed to reply: ${it.message}")
                    }
                }
            }

            // Catching here lets the remaining updates in the batch proceed, and the failed update
            // is not retried.
            try {
                onMessage(event, sender)
            } catch (e: Exception) {
                println("[TELEGRAM-INLET] onMessage handler error: ${e.message}")
            }
        }
    }

    /**
     * Exceptions from the client propagate, so both callers wrap this call in runCatching.
     */
    private fun sendMessage(chatId: Long, text: String) {
        val body = buildJsonObject {
            put("chat_id", chatId)
            put("text", text)
        }
        client.call("sendMessage", body)
    }
}
