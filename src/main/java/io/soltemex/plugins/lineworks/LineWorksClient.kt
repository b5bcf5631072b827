/*
 * Calls the LINE WORKS Bot REST API over plain HttpURLConnection and returns each response as a
 * JsonObject. Each public action builds a path under baseUrl, URL-encoding caller-supplied IDs,
 * and hands it to request. request sends the bearer token and any JSON body, then throws
 * LineWorksApiException on a non-2xx status. Bot actions check botId before any network call.
 */
package io.soltemex.plugins.lineworks

import io.soltemex.plugin.PluginConfig
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * LINE WORKS Bot API 클라이언트 (native stdlib, OkHttp 미의존).
 *
 * 지원 엔드포인트:
 *   - POST   /bots/{botId}/users/{userId}/messages        — 1:1 메시지
 *   - POST   /bots/{botId}/channels/{channelId}/messages  — 채널 메시지
 *   - GET    /channels                                    — 채널 목록
 *   - GET    /users/{userId}                              — 사용자 프로필
 *   - GET    /bots/{botId}                                — 봇 메타
 *
 * 인증: Authorization: Bearer <access_token>
 */
class LineWorksClient(
    private val accessToken: String,
    /** 봇 관련 액션에서 사용. null 이면 해당 액션 호출 시 throw */
    private val botId: String? = null,
    private val baseUrl: String = PluginConfig.apiUrl("lineworks", "https://www.worksapis.com/v1.0")
) {
    /**
     * Used only to encode request bodies; responses are parsed with the default Json instance
     * instead.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    // === Actions ===

    fun sendBotMessageToUser(userId: String, body: JsonObject): JsonObject {
        // Throws IllegalStateException when botId is null, so no request is sent; botId itself
        // goes into the path unencoded.
        val bot = requireBotId()
        return request("POST", "/bots/$bot/users/${enc(userId)}/messages", body)
    }

    fun sendBotMessageToChannel(channelId: String, body: JsonObject): JsonObject {
        val bot = requireBotId()
        return request("POST", "/bots/$bot/channels/${enc(channelId)}/messages", body)
    }

    /**
     * limit is sent as count, so listChannels("d 1", 50) requests
     * "/channels?count=50&domainId=d+1".
     */
    fun listChannels(domainId: String? = null, limit: Int = 100): JsonObject {
        val qs = buildString {
            append("?count=$limit")
            if (domainId != null) append("&domainId=${enc(domainId)}")
        }
        return request("GET", "/channels$qs", null)
    }

    fun getUser(userId: String): JsonObject {
        return request("GET", "/users/${enc(userId)}", null)
    }

    fun getMyBotInfo(): JsonObject {
        val bot = requireBotId()
        return request("GET", "/bots/$bot", null)
    }

    // === Internal ===

    private fun requireBotId(): String = botId
        ?: throw IllegalStateException(
            "SOLTEMEX_PLUGIN_LINEWORKS_BOT_ID not set — required for bot message actions"
        )

    private fun request(method: String, path: String, body: JsonObject?): JsonObject {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Bearer $accessToken")
        conn.setRequestProperty("Accept", "application/json")

        // Content-Type and doOutput must be set before outputStream is opened below, because
        // opening it starts the connection.
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.doOutput = true
        }
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000

        if (body != null) {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(json.encodeToString(JsonObject.serializer(), body))
            }
        }

        // Sends the request if it has not been sent yet (GET calls without a body) and blocks
        // until the status arrives.
        val code = conn.responseCode
        // errorStream can be null, and text then falls back to "".
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

        if (code !in 200..299) {
            throw LineWorksApiException(code, text)
        }

        // A blank 2xx body becomes an empty object; a JSON array or primitive makes jsonObject
        // throw.
        return if (text.isBlank()) {
            JsonObject(emptyMap())
        } else {
            Json.parseToJsonElement(text).jsonObject
        }
    }

    /**
     * Form encoding: enc("a b/c") gives "a+b%2Fc", so a space becomes '+' in the path.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
