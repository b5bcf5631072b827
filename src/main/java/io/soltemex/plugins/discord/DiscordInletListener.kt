/*
 * Polls Discord channels over the REST API on its own daemon thread and turns each new user
 * message into an InboundEvent passed to onMessage, along with a sender that posts replies back to
 * Discord. start() first looks up the bot's own user id, then loops pollOnce() and sleeps for
 * pollIntervalMs until stop() clears the running flag. Each channel keeps a cursor in
 * lastMessageId: the first pass only records the newest id, and later passes deliver messages
 * after it, oldest first. Every request goes through discordApiGet or sendDiscordMessage, which
 * both authenticate with effectiveToken.
 */
package io.soltemex.plugins.discord

import io.soltemex.inlet.DiscordChannelConfig
import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.inlet.InletListener
import io.soltemex.inlet.InletResponseSender
import io.soltemex.inlet.ReplyTarget
import io.soltemex.plugin.PluginConfig
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Discord Inlet Listener — polling 기반
 *
 * ## 동작 방식
 * 1. 별도 데몬 스레드에서 주기적으로 Discord REST API polling
 * 2. listenChannels 각각에 대해 `GET /channels/{id}/messages?after={lastId}&limit=20`
 * 3. 새 메시지를 오래된 것부터 InboundEvent 로 조립 → callback
 *
 * ## ChannelConfig (JSON) 예시
 * ```json
 * {
 *   "botToken": "<bot-token>",
 *   "allowedUserIds": ["12345"],
 *   "listenChannels": ["9999"],
 *   "pollIntervalMs": 2000,
 *   "respondInThread": false
 * }
 * ```
 * botToken 이 비어 있으면 `SOLTEMEX_PLUGIN_DISCORD_BOT_TOKEN` 환경 변수를 사용.
 */
class DiscordInletListener(
    private val config: InletConfig,
    private val onMessage: suspend (InboundEvent, InletResponseSender) -> Unit
) : InletListener {

    override val channelType: String = "discord"
    override val inletId: Long = config.inletId

    /**
     * start() uses getAndSet so a second call does nothing while a loop exists; the polling loop
     * checks this flag before each pass.
     */
    private val running = AtomicBoolean(false)
    /**
     * ignoreUnknownKeys lets channelConfigJson carry fields that DiscordChannelConfig does not
     * declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 채널별 마지막으로 본 message ID (polling cursor). */
    private val lastMessageId = mutableMapOf<String, String>()

    /**
     * Prefix for every request path built in discordApiGet and sendDiscordMessage.
     */
    private val apiUrl = PluginConfig.apiUrl("discord", "https://discord.com/api/v10")

    /** 자신의 bot user_id (self-loop 방지). */
    private var botUserId: String? = null

    /**
     * Blank JSON or exactly "{}" reads the token from the environment and throws if it is unset.
     * Any other JSON is decoded as is, so an empty botToken there is handled later by
     * effectiveToken. Kotlin's lazy does not cache an exception, so a failing initializer runs
     * again on the next access.
     */
    private val channelConfig: DiscordChannelConfig by lazy {
        if (config.channelConfigJson.isBlank() || config.channelConfigJson == "{}") {
            val token = System.getenv("SOLTEMEX_PLUGIN_DISCORD_BOT_TOKEN")
                ?: throw IllegalStateException(
                    "Discord inlet requires botToken in channelConfig OR SOLTEMEX_PLUGIN_DISCORD_BOT_TOKEN env var"
                )
            DiscordChannelConfig(botToken = token)
        } else {
            json.decodeFromString<DiscordChannelConfig>(config.channelConfigJson)
        }
    }

    /** botToken 이 비어 있으면 환경 변수 token 으로 대체. */
    private val effectiveToken: String by lazy {
        // Example: {"botToken":""} decodes to an empty token, takeIf yields null, and the
        // environment variable is used instead.
        channelConfig.botToken.takeIf { it.isNotBlank() }
            ?: System.getenv("SOLTEMEX_PLUGIN_DISCORD_BOT_TOKEN")
            ?: throw IllegalStateException("Discord inlet bot token missing")
    }

    private var pollingThread: Thread? = null

    /**
     * botUserId is fetched before the thread starts so the self-loop filter applies from the first
     * pass; if the lookup fails it stays null and only the bot flag filters replies. This runs
     * blocking HTTP on the caller's coroutine.
     */
    override suspend fun start() {
        if (running.getAndSet(true)) return

        // self user_id 조회 (self-loop filter 용)
        botUserId = fetchBotUserId()
        println("[DISCORD-INLET] Bot user_id: $botUserId")

        val t = Thread {
            // Reading channelConfig here means a bad config ends the thread and clears running
            // instead of failing on every pass.
            val startupConfig = try {
                channelConfig
            } catch (e: Exception) {
                println("[DISCORD-INLET] Config error: ${e.message}")
                running.set(false)
                return@Thread
            }
            println("[DISCORD-INLET] Polling started (inletId=$inletId, listenChannels=${startupConfig.listenChannels}, allowedUserIds=${startupConfig.allowedUserIds})")
            while (running.get()) {
                try {
                    // runBlocking runs the suspend pass on this plain thread, and onMessage runs
                    // inside it, so a slow handler delays the next poll.
                    runBlocking { pollOnce() }
                } catch (e: InterruptedException) {
                    // stop() interrupted a suspended pass; leave the loop instead of polling again.
                    break
                } catch (e: Exception) {
                    println("[DISCORD-INLET] Poll error: ${e.message}")
                }
                try {
                    // stop() interrupts this sleep, which leaves the loop without waiting out the
                    // interval.
                    Thread.sleep(channelConfig.pollIntervalMs)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }
        // A daemon thread does not keep the JVM alive after other threads end.
        t.isDaemon = true
        t.name = "discord-inlet-$inletId"
        t.start()
        pollingThread = t
    }

    override suspend fun stop() {
        // The flag is cleared before the interrupt, so if the interrupt lands outside a sleep the
        // loop still exits at its next check. The thread is not joined and may finish its current
        // pass.
        running.set(false)
        pollingThread?.interrupt()
        pollingThread = null
        println("[DISCORD-INLET] Stopped (inletId=$inletId)")
    }

    override fun isRunning(): Boolean = running.get()

    /** 모든 구독 채널을 순회하며 새 메시지 fetch + callback 호출. */
    private suspend fun pollOnce() {
        // With no listenChannels, the guild channel lookup runs again on every pass, so newly
        // visible channels are picked up.
        val channels = if (channelConfig.listenChannels.isEmpty()) {
            // listen_channels 비면 모든 guild text channel 자동 조회
            fetchAllJoinedTextChannels()
        } else channelConfig.listenChannels

        // Each channel has its own try, so one failing channel does not stop the others in the
        // same pass.
        channels.forEach { channelId ->
            try {
                pollChannel(channelId)
            } catch (e: Exception) {
                println("[DISCORD-INLET] Channel $channelId poll failed: ${e.message}")
            }
        }
    }

    private suspend fun pollChannel(channelId: String) {
        // The cursor is held only in memory, so after a restart each channel starts with a skip
        // pass again.
        val last = lastMessageId[channelId]
        val params = mutableMapOf("limit" to "20")
        if (last != null) params["after"] = last

        // A failed request gives null. An error body is usually a JSON object, not an array, so
        // the pass returns and the cursor stays where it was.
        val resp = discordApiGet("/channels/${URLEncoder.encode(channelId, "UTF-8")}/messages", params) ?: return
        val arr = try {
            Json.parseToJsonElement(resp) as? JsonArray
        } catch (_: Exception) { null } ?: return

        // 첫 polling: 이전 메시지는 skip (lastMessageId 만 설정, callback 안 함)
        if (last == null) {
            // Discord returns newest first, so the first element is the latest id. It becomes the
            // cursor without any callback. If the channel is empty, the cursor starts at "0" so
            // messages posted before the next poll are delivered.
            val latestId = arr.firstOrNull()?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull
            // Example: a response [{"id":"105"},{"id":"101"}] sets the cursor to "105" and
            // delivers neither message; an empty array sets it to "0".
            lastMessageId[channelId] = latestId ?: "0"
            println("[DISCORD-INLET] First poll channel=$channelId — skipped ${arr.size} existing messages, latestId=$latestId")
            return
        }

        // 오래된 것부터 순서대로 처리 (API 는 최신 먼저 반환)
        val sorted = arr.toList().reversed()
        // 새 lastMessageId 업데이트 (가장 최신 id)
        val newLast = sorted.lastOrNull()?.jsonObject?.get("id")?.jsonPrimitive?.contentOrNull
        // The cursor moves before any callback runs, so messages that are skipped below or whose
        // handler throws are not fetched again.
        if (newLast != null) lastMessageId[channelId] = newLast

        sorted.forEach { el ->
            val msg = el.jsonObject
            // A message with no id, content or author is dropped without an event, even though the
            // cursor is already past it.
            val msgId = msg["id"]?.jsonPrimitive?.contentOrNull ?: return@forEach
            val content = msg["content"]?.jsonPrimitive?.contentOrNull ?: return@forEach
            val author = msg["author"]?.jsonObject ?: return@forEach
            val authorId = author["id"]?.jsonPrimitive?.contentOrNull ?: return@forEach
            val authorUsername = author["username"]?.jsonPrimitive?.contentOrNull ?: "Discord User"
            // Only an explicit true counts as a bot; a missing or non-boolean field is treated as
            // a person.
            val isBot = author["bot"]?.jsonPrimitive?.booleanOrNull == true

            // self-loop + bot filter + allowed-list filter
            if (isBot || authorId == botUserId) return@forEach
            if (content.isBlank()) return@forEach
            // An empty allowedUserIds list accepts every author who passes the bot filters.
            if (channelConfig.allowedUserIds.isNotEmpty() && authorId !in channelConfig.allowedUserIds) return@forEach

            println("[DISCORD-INLET] Processing: channel=$channelId user=$authorUsername content=${content.take(60)}")
            // guild_id becomes an empty string when the message has none.
            val event = InboundEvent(
                channelType = "discord",
                senderId = authorId,
                senderName = authorUsername,
                message = content,
                metadata = mapOf(
                    "channel_id" to channelId,
                    "message_id" to msgId,
                    "guild_id" to (msg["guild_id"]?.jsonPrimitive?.contentOrNull ?: "")
                ),
                replyTo = ReplyTarget(
                    channelType = "discord",
                    channelId = channelId,
                    threadId = if (channelConfig.respondInThread) msgId else null
                )
            )
            // A new sender is built for each message. A reply exception is logged and swallowed,
            // so the handler never sees a failed send.
            val sender = object : InletResponseSender {
                override suspend fun sendReply(
                    replyTo: ReplyTarget,
                    replyMessage: String
                ) {
                    runCatching {
                        sendDiscordMessage(replyTo.channelId, replyMessage, replyTo.threadId)
                    }.onFailure { e ->
                        println("[DISCORD-INLET] Failed to reply: ${e.message}")
                    }
                }
            }
            // Handler errors are caught so later messages in the same batch are still delivered.
            try {
                onMessage(event, sender)
            } catch (e: Exception) {
                println("[DISCORD-INLET] onMessage handler error: ${e.message}")
            }
        }
    }

    /** Bot 자체 id 조회 (self-loop filter). */
    private fun fetchBotUserId(): String? {
        // Returns null if the request fails or the body has no id, for example an error response.
        val resp = discordApiGet("/users/@me", emptyMap()) ?: return null
        return try {
            val obj = Json.parseToJsonElement(resp).jsonObject
            obj["id"]?.jsonPrimitive?.contentOrNull
        } catch (_: Exception) { null }
    }

    /** `/users/@me/guilds` → 각 guild 의 text channel 조회 (listen_channels 없을 때 fallback). */
    private fun fetchAllJoinedTextChannels(): List<String> {
        // Any failure to list or parse guilds gives an empty channel list, so that pass polls
        // nothing.
        val guildsResp = discordApiGet("/users/@me/guilds", emptyMap()) ?: return emptyList()
        val guildIds = try {
            val arr = Json.parseToJsonElement(guildsResp) as? JsonArray ?: return emptyList()
            arr.mapNotNull { it.jsonObject["id"]?.jsonPrimitive?.contentOrNull }
        } catch (_: Exception) { return emptyList() }

        val channels = mutableListOf<String>()
        // Only the first 20 guild ids are searched for channels.
        guildIds.take(20).forEach { gid ->
            val chResp = discordApiGet("/guilds/${URLEncoder.encode(gid, "UTF-8")}/channels", emptyMap()) ?: return@forEach
            try {
                val arr = Json.parseToJsonElement(chResp) as? JsonArray ?: return@forEach
                arr.forEach { el ->
                    val obj = el.jsonObject
                    val cid = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                    // A missing or non-integer type becomes -1, which the filter below excludes.
                    val type = obj["type"]?.jsonPrimitive?.intOrNull ?: -1
                    // 0 = GUILD_TEXT, 5 = GUILD_NEWS
                    if (type in setOf(0, 5)) {
                        channels.add(cid)
                    }
                }
            } catch (_: Exception) { /* skip */ }
        }
        return channels
    }

    /** Discord 채널에 메시지 전송. */
    private fun sendDiscordMessage(channelId: String, content: String, replyToMessageId: String?) {
        // Blocking call made from sendReply; respondInThread supplies the triggering message id as
        // replyToMessageId.
        val url = URL("$apiUrl/channels/${URLEncoder.encode(channelId, "UTF-8")}/messages")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Authorization", "Bot $effectiveToken")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("User-Agent", "soltemex-discord-inlet (1.0)")
        conn.doOutput = true
        conn.connectTimeout = 10000
        conn.readTimeout = 10000

        val body = buildJsonObject {
            put("content", content)
            if (replyToMessageId != null) {
                // A non-null id is sent as message_reference, so the post answers that message in
                // the same channel.
                put("message_reference", buildJsonObject { put("message_id", replyToMessageId) })
            }
        }
        // Writing the body sends the request, and reading responseCode waits for the reply.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        val code = conn.responseCode
        // A non-2xx status is only logged, not thrown, so sendReply's onFailure sees connection or
        // I/O exceptions only.
        if (code !in 200..299) {
            val err = try {
                conn.errorStream?.bufferedReader()?.readText()?.take(300)
            } catch (_: Exception) { null }
            println("[DISCORD-INLET] Send failed: code=$code err=$err")
        }
        conn.disconnect()
    }

    /** Discord REST GET. 오류 응답이면 error body 를, 예외 시 null 을 반환. */
    private fun discordApiGet(path: String, params: Map<String, String>): String? {
        // Example: {"limit":"20","after":"123"} becomes "?limit=20&after=123", and an empty map
        // adds nothing.
        val qs = if (params.isEmpty()) "" else "?" + params.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
        val aUrl = "$apiUrl$path$qs"
        return try {
            val conn = URL(aUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bot $effectiveToken")
            conn.setRequestProperty("User-Agent", "soltemex-discord-inlet (1.0)")
            conn.connectTimeout = 8000
            conn.readTimeout = 12000
            // HttpURLConnection throws on an error status when inputStream is read, so errorStream
            // is read instead and the error body is returned as text.
            val stream = try { conn.inputStream } catch (_: Exception) { conn.errorStream }
            val text = stream?.bufferedReader()?.use { it.readText() }
            conn.disconnect()
            text
        } catch (e: Exception) {
            println("[DISCORD-INLET] HTTP error: ${e.message}")
            null
        }
    }
}
