/*
 * Polls Slack channels on a background daemon thread every five seconds and turns new user
 * messages that mention the bot into InboundEvents, which it hands to onMessage along with a
 * sender that posts replies through chat.postMessage. start looks up the bot's user ID with
 * auth.test before the thread begins. Each cycle chooses the channels to read (the configured
 * list, or public channels the bot is a member of), reads conversations.history after the last
 * seen ts for each channel, and filters the messages. lastTs, botUserId and userNameCache are
 * plain mutable state, and all HTTP calls go through slackGet or slackPost.
 */
package io.soltemex.plugins.slack

import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender
import io.soltemex.inlet.ReplyTarget
import io.soltemex.inlet.SlackChannelConfig
import io.soltemex.plugin.PluginConfig
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Slack Inlet Listener — InletListener 구현체 (polling 모드).
 *
 * Slack Bot API의 conversations.history를 주기적으로 호출하여 새 메시지를 폴링.
 * 백그라운드 스레드에서 폴링하고, 멘션된 메시지를 onMessage로 전달.
 *
 * @param config Inlet 설정 (channelConfigJson에 SlackChannelConfig 포함)
 * @param onMessage 메시지 수신 시 호출
 */
class SlackInletListener(
    private val config: InletConfig,
    private val onMessage: suspend (InboundEvent, InletResponseSender) -> Unit
) : InletListener {

    override val channelType = "slack"
    override val inletId = config.inletId

    /**
     * start checks running to refuse a double start, the polling loop uses it as its loop
     * condition, and stop clears it.
     */
    private val running = AtomicBoolean(false)
    /**
     * ignoreUnknownKeys lets channelConfigJson carry fields that SlackChannelConfig does not
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // 채널별 마지막 processed 메시지 ts
    private val lastTs = mutableMapOf<String, String>()

    // 봇 사용자 ID (멘션 감지용)
    private var botUserId: String? = null

    /**
     * The config is decoded on first access, and a malformed channelConfigJson throws at that
     * access. fetchBotUserId and the poll loop catch this, and the startup log wraps the access in
     * runCatching so it prints null instead.
     */
    private val channelConfig: SlackChannelConfig by lazy {
        json.decodeFromString<SlackChannelConfig>(config.channelConfigJson)
    }

    private var pollingThread: Thread? = null

    /**
     * Every request appends the Slack method name to this base, e.g.
     * "$apiUrl/conversations.history".
     */
    private val apiUrl = PluginConfig.apiUrl("slack", "https://slack.com/api")

    override suspend fun start() {
        // getAndSet turns a second start into a no-op while the listener is running, so only one
        // polling thread runs at a time.
        if (running.getAndSet(true)) return

        // 봇 사용자 ID 조회
        botUserId = fetchBotUserId()
        println("[SLACK-INLET] Bot user ID: $botUserId")

        // Each iteration runs one poll under runBlocking, so the thread blocks until every channel
        // has been read and every onMessage call has returned. An exception is logged and the loop
        // goes on.
        val thread = Thread {
            println("[SLACK-INLET] Polling started (inletId=$inletId, channels=${runCatching { channelConfig.listenChannels }.getOrNull()}, botUserId=$botUserId)")
            while (running.get()) {
                try {
                    runBlocking { pollMessages() }
                } catch (e: Exception) {
                    println("[SLACK-INLET] Poll error: ${e.message}")
                }
                try {
                    // After an interrupt from stop, the sleep throws (also when the flag was set
                    // earlier, during a poll), so the loop ends at once.
                    Thread.sleep(5000L)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
        // As a daemon, the thread does not keep the JVM alive.
        thread.isDaemon = true
        thread.name = "slack-inlet-$inletId"
        thread.start()
        pollingThread = thread
    }

    override suspend fun stop() {
        // Clearing running before the interrupt makes the loop end even when the interrupt lands
        // outside the sleep.
        running.set(false)
        pollingThread?.interrupt()
        pollingThread = null
        println("[SLACK-INLET] Polling stopped (inletId=$inletId)")
    }

    override fun isRunning(): Boolean = running.get()

    /**
     * 봇이 멤버인 채널의 새 메시지를 폴링.
     */
    private suspend fun pollMessages() {
        // 대상 채널 목록 결정
        val channels = channelConfig.listenChannels.ifEmpty {
            // 명시적 채널 지정이 없으면 봇이 멤버인 모든 공개 채널 조회
            fetchChannelIds()
        }

        // With no listenChannels configured, this list is fetched again on every cycle, and an API
        // failure yields an empty list, so that cycle polls nothing. A failure in one channel is
        // logged and the remaining channels are still polled.
        for (channelId in channels) {
            try {
                pollChannel(channelId)
            } catch (e: Exception) {
                println("[SLACK-INLET] Error polling channel $channelId: ${e.message}")
            }
        }
    }

    private suspend fun pollChannel(channelId: String) {
        // A null oldest means this channel has not yet recorded a ts in this listener.
        val oldest = lastTs[channelId]

        // limit caps each channel at ten messages per cycle. The code still drops any message with
        // ts <= oldest itself further down.
        val params = mutableMapOf("channel" to channelId, "limit" to "10")
        if (oldest != null) params["oldest"] = oldest

        val response = slackGet("conversations.history", channelConfig.botToken, params)
        if (!response.ok) {
            println("[SLACK-INLET] Poll failed for $channelId: ${response.error}")
            return
        }

        // A reply without a messages array ends the poll and leaves lastTs unchanged.
        val messages = response.data?.get("messages")?.jsonArray ?: return
        println("[SLACK-INLET] Polled $channelId: ${messages.size} messages (oldest=$oldest)")

        // ts 오름차순(오래된 메시지부터) 정렬
        val sortedMessages = messages.sortedBy {
            // ts values are compared as text, and a message without a ts sorts first as an empty
            // string.
            it.jsonObject["ts"]?.jsonPrimitive?.contentOrNull ?: ""
        }

        // 최신 ts 갱신 (메시지 처리 여부와 무관하게 먼저 갱신)
        val latestTs = sortedMessages.lastOrNull()?.jsonObject?.get("ts")?.jsonPrimitive?.contentOrNull
        // lastTs is stored before any filtering, so messages skipped below are never fetched
        // again.
        if (latestTs != null) {
            lastTs[channelId] = latestTs
        }

        // 첫 폴링은 기존 메시지 스킵 (봇 시작 이전 메시지 무시)
        if (oldest == null) {
            println("[SLACK-INLET] First poll — skipping ${messages.size} existing messages")
            return
        }

        for (msgEl in sortedMessages) {
            val msg = msgEl.jsonObject
            // Messages missing ts, user or text are dropped without a log line.
            val ts = msg["ts"]?.jsonPrimitive?.contentOrNull ?: continue
            val userId = msg["user"]?.jsonPrimitive?.contentOrNull ?: continue
            val text = msg["text"]?.jsonPrimitive?.contentOrNull ?: continue
            val botId = msg["bot_id"]?.jsonPrimitive?.contentOrNull
            val subtype = msg["subtype"]?.jsonPrimitive?.contentOrNull

            // 봇 메시지 필터링
            if (botId != null) continue
            if (subtype != null) continue  // message_changed, bot_message 등 시스템 서브타입 필터링

            // oldest 이후의 메시지만 처리
            if (ts <= oldest) continue

            // 멘션 감지: bot user ID 멘션 또는 name 멘션
            val hasBotMention = botUserId != null && text.contains("<@$botUserId>")
            // Besides an explicit <@botUserId> mention, either of two fixed name strings triggers
            // handling, the first matched case-insensitively. When botUserId is null, only these
            // names can match.
            val hasNameMention = text.contains("soltemex", ignoreCase = true) || text.contains("위브")
            if (!hasBotMention && !hasNameMention) {
                println("[SLACK-INLET] Skipping non-mention message: user=$userId text=${text.take(50)}")
                continue
            }

            // 봇 멘션 텍스트 제거
            val cleanText = if (botUserId != null) {
                // Every copy of the mention token is removed, e.g. "<@U1> hi" with botUserId U1
                // becomes "hi". Name mentions stay in the text.
                text.replace("<@$botUserId>", "").trim()
            } else {
                text.trim()
            }
            println("[SLACK-INLET] Processing message: user=$userId text=${cleanText.take(50)} ts=$ts")

            // 사용자 이름 조회
            val userName = fetchUserName(userId)
            // team falls back to an empty string when the message has none.
            val team = msg["team"]?.jsonPrimitive?.contentOrNull ?: ""

            // With respondInThread set, the message's own ts becomes the thread id, so replies
            // open a thread under it. Otherwise replies post to the channel.
            val event = InboundEvent(
                channelType = "slack",
                senderId = userId,
                senderName = userName,
                message = cleanText,
                metadata = mapOf("channel" to channelId, "ts" to ts, "team" to team),
                replyTo = ReplyTarget(
                    channelType = "slack",
                    channelId = channelId,
                    threadId = if (channelConfig.respondInThread) ts else null
                )
            )

            // sendReply posts to whatever replyTo it receives, not only to the event's target.
            val sender = object : InletResponseSender {
                override suspend fun sendReply(replyTo: ReplyTarget, message: String) {
                    sendSlackMessage(replyTo, message)
                }
            }

            // onMessage is awaited before the next message, so one batch is handled one message at
            // a time in ts order.
            onMessage(event, sender)
        }
    }

    /**
     * The SlackResponse from chat.postMessage is not examined, and I/O exceptions from slackPost
     * propagate to the caller of sendReply.
     */
    private fun sendSlackMessage(replyTo: ReplyTarget, message: String) {
        val token = channelConfig.botToken
        val body = buildJsonObject {
            put("channel", replyTo.channelId)
            put("text", message)
            if (replyTo.threadId != null) {
                put("thread_ts", replyTo.threadId)
            }
        }
        slackPost("chat.postMessage", token, body)
    }

    // ===== 내부 헬퍼 =====

    private fun fetchChannelIds(): List<String> {
        val botToken = channelConfig.botToken

        // Only one request with limit 100 is made, and only channels flagged is_member true are
        // kept.
        val response = slackGet("conversations.list", botToken, mapOf("limit" to "100", "types" to "public_channel"))
        if (!response.ok) return emptyList()
        return response.data?.get("channels")?.jsonArray?.mapNotNull {
            if (it. jsonObject["is_member"]?.jsonPrimitive?.booleanOrNull == true) {
                it.jsonObject["id"]?.jsonPrimitive?.contentOrNull
            }
            else {
                null
            }
        } ?: emptyList()
    }

    private val userNameCache = mutableMapOf<String, String>()

    /**
     * A lookup that fails, or a user without real_name, falls back to userId. That fallback is
     * also cached, so it is not retried while this listener lives.
     */
    private fun fetchUserName(userId: String): String {
        return userNameCache.getOrPut(userId) {
            val response = slackGet("users.info", channelConfig.botToken, mapOf("user" to userId))
            if (response.ok) {
                response.data?.get("user")?.jsonObject?.get("real_name")?.jsonPrimitive?.contentOrNull ?: userId
            } else {
                userId
            }
        }
    }

    /**
     * Any failure returns null, which turns off ID-based mention detection and mention stripping
     * until the next start.
     */
    private fun fetchBotUserId(): String? {
        return try {
            val botToken = channelConfig.botToken
            // auth.test: 빈 JSON body로 POST 호출
            val response = slackPost("auth.test", botToken, buildJsonObject {})
            if (response.ok) {
                response.data?.get("user_id")?.jsonPrimitive?.contentOrNull
            } else {
                println("[SLACK-INLET] auth.test failed: ${response.error}")
                null
            }
        } catch (e: Exception) {
            println("[SLACK-INLET] Failed to fetch bot user ID: ${e.message}")
            null
        }
    }

    /**
     * Only inputStream is read, so an HTTP error status throws here and the exception reaches the
     * caller. ok falls back to false when the field is absent or not a boolean.
     */
    private fun slackPost(method: String, token: String, body: JsonObject): SlackResponse {
        val url = URL("$apiUrl/$method")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.doOutput = true
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        return try {
            OutputStreamWriter(conn.outputStream, "UTF-8").use { it.write(body.toString()) }
            val responseText = conn.inputStream.bufferedReader().readText()
            val json = Json.parseToJsonElement(responseText).jsonObject
            SlackResponse(
                ok = json["ok"]?.jsonPrimitive?.booleanOrNull ?: false,
                error = json["error"]?.jsonPrimitive?.contentOrNull,
                data = json
            )
        } finally {
            conn.disconnect()
        }
    }

    private fun slackGet(method: String, token: String, params: Map<String, String>): SlackResponse {
        // Keys and values are URL-encoded as UTF-8, e.g. channel C1 and limit 10 give
        // "channel=C1&limit=10" in map order.
        val qs = params.entries.joinToString("&") { (k, v) ->
            "${java.net.URLEncoder.encode(k, "UTF-8")}=${java.net.URLEncoder.encode(v, "UTF-8")}"
        }
        val url = URL("$apiUrl/$method?$qs")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        return try {
            // Unlike slackPost, an HTTP error status falls back to errorStream, so a Slack error
            // body still yields a SlackResponse carrying its error.
            val stream = try { conn.inputStream } catch (e: Exception) { conn.errorStream }
            val responseText = stream.bufferedReader().readText()
            val json = Json.parseToJsonElement(responseText).jsonObject
            SlackResponse(
                ok = json["ok"]?.jsonPrimitive?.booleanOrNull ?: false,
                error = json["error"]?.jsonPrimitive?.contentOrNull,
                data = json
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * data holds the whole parsed reply, so callers read fields such as messages or user_id from
     * its top level.
     */
    data class SlackResponse(
        val ok: Boolean,
        val error: String?,
        val data: JsonObject?
    )
}
