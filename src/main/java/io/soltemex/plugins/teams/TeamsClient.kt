/*
 * Calls Microsoft Graph to post messages to chats or channels and to list chats, joined teams,
 * channels and the current user. Each public method builds a path, URL-encoding any ids, and hands
 * it to request. request opens the connection with the bearer token, writes an optional JSON body,
 * then returns the response parsed as a JsonObject. A non-2xx status throws TeamsApiException
 * instead.
 */
package io.soltemex.plugins.teams

import io.soltemex.plugin.PluginConfig
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Microsoft Graph API Client — HttpURLConnection
 *
 * Teams 게시는 Microsoft Graph v1.0 으로 통합 — 한 클라이언트가 채팅(1:1/그룹)·채널 양쪽을 다룬다.
 * 인증: Bearer 액세스 토큰.
 */
class TeamsClient(private val accessToken: String, private val baseUrl: String = PluginConfig.apiUrl("teams", "https://graph.microsoft.com/v1.0")) {

    /**
     * Used only to encode request bodies; responses are parsed with the default Json in request.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    // ── 게시 ──

    /** 채팅(1:1/그룹)에 메시지. */
    fun sendChatMessage(chatId: String, body: JsonObject): JsonObject =
        request("POST", "/chats/${enc(chatId)}/messages", body)

    /** 채널에 메시지. */
    fun sendChannelMessage(teamId: String, channelId: String, body: JsonObject): JsonObject =
        request("POST", "/teams/${enc(teamId)}/channels/${enc(channelId)}/messages", body)

    // ── 조회 ──

    fun listMyChats(top: Int = 50): JsonObject = request("GET", "/me/chats?\$top=$top", null)

    fun listMyTeams(): JsonObject = request("GET", "/me/joinedTeams", null)

    fun listChannels(teamId: String): JsonObject =
        request("GET", "/teams/${enc(teamId)}/channels", null)

    fun getMe(): JsonObject = request("GET", "/me", null)

    // ── Internal ──

    private fun request(method: String, path: String, body: JsonObject?): JsonObject {
        val conn = (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                doOutput = true
            }
            // Values are in milliseconds: 15 s to connect, 30 s to read.
            connectTimeout = 15_000
            readTimeout = 30_000
        }

        // The body must be written before responseCode is read, because reading the code sends the
        // request.
        if (body != null) {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                it.write(json.encodeToString(JsonObject.serializer(), body))
            }
        }

        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // errorStream can be null, and the ?: "" fallback then gives TeamsApiException an empty
        // body.
        val responseText = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().use { reader -> reader.readText() } } ?: ""

        if (code !in 200..299) {
            throw TeamsApiException(code, responseText)
        }
        // A successful empty reply, such as 204, yields an empty object instead of a parse error.
        if (responseText.isBlank()) return JsonObject(emptyMap())
        // jsonObject throws if the top-level JSON is an array or a primitive.
        return Json.parseToJsonElement(responseText).jsonObject
    }

    /**
     * Form encoding: ":" becomes %3A and a space becomes "+", so "a b" is sent as "a+b".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
