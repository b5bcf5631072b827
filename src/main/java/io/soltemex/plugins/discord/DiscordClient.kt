/*
 * Sends Discord REST calls: each public method builds a path with URL-encoded ids and passes it to
 * requestRaw, which opens a fresh connection, writes an optional JSON body and returns the
 * response text or throws DiscordApiException on a non-2xx status. request and wrapAsList then
 * parse that text into a JsonObject, putting a top-level array under a key ("data" in request, the
 * caller's key in the list methods). The client holds no mutable state between calls.
 */
package io.soltemex.plugins.discord

import io.soltemex.plugin.PluginConfig
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Discord REST API v10 client (JDK HttpURLConnection).
 *
 * Token in `Authorization: Bot <token>` header. All requests have connect /
 * read timeouts. Errors translate to DiscordApiException with the response
 * body preserved for diagnosis.
 */
class DiscordClient(
    private val botToken: String,
    private val baseUrl: String = PluginConfig.apiUrl("discord", "https://discord.com/api/v10")
) {
    /**
     * Used only to encode request bodies; all parsing goes through the default Json instance.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    fun postChannelMessage(channelId: String, body: JsonObject): JsonObject =
        request("POST", "/channels/${enc(channelId)}/messages", body)

    fun listGuilds(): JsonObject =
        wrapAsList("guilds") { requestRaw("GET", "/users/@me/guilds", null) }

    fun listGuildChannels(guildId: String): JsonObject =
        wrapAsList("channels") {
            requestRaw("GET", "/guilds/${enc(guildId)}/channels", null)
        }

    fun getChannel(channelId: String): JsonObject =
        request("GET", "/channels/${enc(channelId)}", null)

    /** Discord returns arrays for some endpoints — wrap them under [key]. */
    private fun wrapAsList(key: String, fn: () -> String): JsonObject {
        val raw = fn()
        val parsed = Json.parseToJsonElement(raw)
        // A top-level value that is neither array nor object makes jsonObject throw
        // IllegalArgumentException.
        return if (parsed is JsonArray) {
            buildJsonObject { put(key, parsed) }
        } else parsed.jsonObject
    }

    private fun request(method: String, path: String, body: JsonObject?): JsonObject {
        val text = requestRaw(method, path, body)
        // An empty success body becomes an empty object rather than a parse error.
        if (text.isBlank()) return JsonObject(emptyMap())
        val parsed = Json.parseToJsonElement(text)
        return when (parsed) {
            is JsonArray -> buildJsonObject {
                put("data", parsed)
            }
            else -> parsed.jsonObject
        }
    }

    private fun requestRaw(method: String, path: String, body: JsonObject?): String {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Bot $botToken")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "soltemex-discord-plugin (1.0.0)")

        // Headers and doOutput must be set before outputStream is first read, since that call
        // starts the connection.
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.doOutput = true
        }
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000

        if (body != null) {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                w.write(json.encodeToString(JsonObject.serializer(), body))
            }
        }

        // Reading responseCode sends the request and blocks; errorStream may be null, hence the
        // empty-string fallback below.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let { s ->
            InputStreamReader(s, Charsets.UTF_8).buffered().use { r -> r.readText() }
        } ?: ""

        // The check comes after the read so the exception carries Discord's error body.
        if (code !in 200..299) {
            throw DiscordApiException(code, text)
        }
        return text
    }

    /**
     * Uses form encoding, so a space becomes "+" rather than "%20".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
