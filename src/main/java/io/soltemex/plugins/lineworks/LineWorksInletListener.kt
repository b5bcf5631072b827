/*
 * Takes LINE WORKS webhook payloads handed in from outside, turns text messages from permitted
 * users into InboundEvents, and passes each one to the onMessage callback with a sender that posts
 * replies back through the Send API. start must run before handleWebhook, because handleWebhook
 * drops every payload while the running flag is false; stop clears the flag again. A reply goes to
 * the group channel path when the incoming message carried a channelId, and to the user path
 * otherwise. channelConfig is parsed once, on first use, and supplies botId, accessToken and
 * allowedUserIds for both directions.
 */
package io.soltemex.plugins.lineworks

import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender
import io.soltemex.inlet.LineWorksChannelConfig
import io.soltemex.inlet.ReplyTarget
import io.soltemex.plugin.PluginConfig

import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * LINE WORKS Webhook Inlet — Inbound 수신 전용.
 *
 * 설계 포인트:
 * - 인바운드: 외부에서 받은 webhook payload 를 handleWebhook 으로 전달받음. 이 클래스는
 *   HTTP 서버를 직접 열지 않음.
 * - 아웃바운드: Send API 직접 호출(인증 = 설정의 accessToken).
 * - channelId 가 null 이면 user 1:1(bots/{botId}/users/{userId}/messages),
 *   있으면 그룹(bots/{botId}/channels/{channelId}/messages).
 */
class LineWorksInletListener(
    private val config: InletConfig,
    private val onMessage: suspend (InboundEvent, InletResponseSender) -> Unit,
) : InletListener {

    override val channelType = "lineworks"
    override val inletId = config.inletId

    /**
     * Shared by start, stop and handleWebhook as the only gate on whether payloads are processed.
     */
    private val running = AtomicBoolean(false)
    private val json = Json { ignoreUnknownKeys = true }
    private val apiUrl = PluginConfig.apiUrl("lineworks", "https://www.worksapis.com/v1.0")

    /**
     * Decoded on first access, which is usually the log line in start, so malformed
     * channelConfigJson throws from start rather than from the constructor.
     */
    private val channelConfig: LineWorksChannelConfig by lazy {
        json.decodeFromString(LineWorksChannelConfig.serializer(), config.channelConfigJson)
    }

    override suspend fun start() {
        // getAndSet returns the previous value, so a second start before stop returns without
        // logging again.
        if (running.getAndSet(true)) return
        println("[LINEWORKS-INLET] Webhook mode ready (inletId=$inletId, botId=${channelConfig.botId}, allowedUserIds=${channelConfig.allowedUserIds})")
    }

    override suspend fun stop() {
        running.set(false)
        println("[LINEWORKS-INLET] Stopped (inletId=$inletId)")
    }

    override fun isRunning(): Boolean = running.get()

    /**
     * 수신한 raw JSON 을 여기서 처리.
     * Event 구조 예시 (message):
     * {
     *   "type": "message",
     *   "source": {"userId": "enc-user-..", "channelId": "enc-chan-.."},
     *   "content": {"type": "text", "text": "..."},
     *   "createdTime": "..."
     * }
     */
    override suspend fun handleWebhook(payload: JsonObject) {
        if (!running.get()) {
            println("[LINEWORKS-INLET] not running, skip")
            return
        }
        val type = payload["type"]?.jsonPrimitive?.contentOrNull
        if (type != "message") {
            println("[LINEWORKS-INLET] ignoring non-message event: type=$type")
            return
        }
        // The as? cast yields null for a non-object source, so a missing source and a wrongly
        // typed source both end in the same skip.
        val source = payload["source"] as? JsonObject
        val userId = source?.get("userId")?.jsonPrimitive?.contentOrNull
        if (source == null || userId == null) {
            println("[LINEWORKS-INLET] payload missing source.userId — skip")
            return
        }
        val channelId = source["channelId"]?.jsonPrimitive?.contentOrNull
        val content = payload["content"] as? JsonObject
        val contentType = content?.get("type")?.jsonPrimitive?.contentOrNull
        // text 만 처리, 그 외 content type 은 무시.
        if (contentType != "text") {
            println("[LINEWORKS-INLET] non-text content type=$contentType — skip")
            return
        }
        // A missing text field returns without a log line, unlike the other skips; text of only
        // spaces is dropped on the next line.
        val text = content["text"]?.jsonPrimitive?.contentOrNull ?: return
        if (text.isBlank()) return

        // allowedUserIds 필터
        val allowed = channelConfig.allowedUserIds
        // An empty allow list accepts every user; with allowed = [a], a message from b is skipped.
        if (allowed.isNotEmpty() && userId !in allowed) {
            println("[LINEWORKS-INLET] non-allowed user: $userId — skip")
            return
        }

        val channelLabel = channelId ?: "DM"
        println("[LINEWORKS-INLET] Processing: userId=$userId channel=$channelLabel text=${text.take(60)}")

        // For a 1:1 message the reply target holds the userId in place of a channel, e.g. a DM
        // from u1 gives ReplyTarget(channelType, "u1", null); missing channelId and createdTime
        // become "" in metadata.
        val event = InboundEvent(
            channelType = channelType,
            senderId = userId,
            senderName = userId,
            message = text,
            metadata = mapOf(
                "userId" to userId,
                "channelId" to (channelId ?: ""),
                "createdTime" to (payload["createdTime"]?.jsonPrimitive?.contentOrNull ?: ""),
            ),
            replyTo = ReplyTarget(channelType, channelId ?: userId, null),
        )

        // sender.sendReply 는 이 메시지의 source 로 응답 전송(같은 1:1 / 그룹).
        val sender = object : InletResponseSender {
            // The path kind comes from the captured channelId of the incoming message, not from
            // replyTo, while the id in the path comes from replyTo.channelId.
            override suspend fun sendReply(replyTo: ReplyTarget, replyText: String) {
                try {
                    if (channelId != null) {
                        sendChannelMessage(replyTo.channelId, replyText)
                    } else {
                        sendUserMessage(replyTo.channelId, replyText)
                    }
                } catch (e: Exception) {
                    // Network exceptions are only logged here, so the handler never sees a failed
                    // reply; non-2xx responses do not throw at all.
                    println("[LINEWORKS-INLET] Reply failed: ${e.message}")
                }
            }
        }

        // Handler exceptions are logged, so handleWebhook returns normally to its caller.
        try {
            onMessage(event, sender)
        } catch (e: Exception) {
            println("[LINEWORKS-INLET] onMessage handler error: ${e.message}")
        }
    }

    /** 1:1 Send API — user level. */
    internal fun sendUserMessage(userId: String, text: String) {
        val url = "$apiUrl/bots/${channelConfig.botId}/users/$userId/messages"
        postMessage(url, text)
    }

    /** 그룹 Send API — channel level. */
    internal fun sendChannelMessage(channelId: String, text: String) {
        val url = "$apiUrl/bots/${channelConfig.botId}/channels/$channelId/messages"
        postMessage(url, text)
    }

    /**
     * Sends the JSON body {"content":{"type":"text","text":...}} with the bearer token from config
     * and a 10 s connect and 15 s read timeout.
     */
    private fun postMessage(urlStr: String, text: String) {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer ${channelConfig.accessToken}")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            doOutput = true
            connectTimeout = 10_000
            readTimeout = 15_000
        }
        val body = buildJsonObject {
            put("content", buildJsonObject {
                put("type", "text")
                put("text", text)
            })
        }
        // use closes the writer, which finishes the request body before responseCode reads the
        // status.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        val code = conn.responseCode
        if (code !in 200..299) {
            // Keeps at most 300 characters of the error body; a missing or unreadable error stream
            // gives null.
            val err = try {
                conn.errorStream?.let { InputStreamReader(it, Charsets.UTF_8).readText().take(300) }
            } catch (_: Exception) { null }
            println("[LINEWORKS-INLET] Send failed: code=$code body=$err")
            // On a 401 it logs an extra line because the configured accessToken may have expired.
            if (code == 401) {
                println("[LINEWORKS-INLET] ⚠ accessToken 만료 가능성 — 재등록 필요")
            }
        } else {
            println("[LINEWORKS-INLET] Sent successfully (${text.length} chars)")
        }
        conn.disconnect()
    }
}
