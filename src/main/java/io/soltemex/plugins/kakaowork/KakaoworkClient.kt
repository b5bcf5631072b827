/*
 * Sends JSON requests to the Kakaowork REST API and returns each reply as a parsed JsonObject.
 * Each public method builds a path and hands it to post or get, which both go through request.
 * request opens an HttpURLConnection with the bearer app key, writes the body if there is one,
 * reads the reply and turns failures into KakaoworkApiException. No state is kept between calls
 * beyond the key, base URL and encoder settings.
 */
package io.soltemex.plugins.kakaowork

import io.soltemex.plugin.PluginConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class KakaoworkClient(
    private val appKey: String,
    private val baseUrl: String = PluginConfig.apiUrl("kakaowork", "https://api.kakaowork.com/v1")
) {
    /**
     * Used only to encode request bodies; replies are parsed with the default Json instance.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    // POST /v1/messages.send
    fun sendMessage(body: JsonObject): JsonObject = post("/messages.send", body)

    // POST /v1/messages.send_by_email
    fun sendMessageByEmail(body: JsonObject): JsonObject = post("/messages.send_by_email", body)

    // POST /v1/conversations.open
    fun openConversation(body: JsonObject): JsonObject = post("/conversations.open", body)

    // GET /v1/conversations.list
    fun listConversations(limit: Int = 100): JsonObject =
        get("/conversations.list?limit=$limit")

    // GET /v1/users.list
    fun listUsers(limit: Int = 100, cursor: String? = null): JsonObject {
        val params = buildString {
            append("limit=$limit")
            // The cursor is URL-encoded so that characters such as "&" or "=" inside it cannot
            // split the query string.
            if (cursor != null) append("&cursor=${URLEncoder.encode(cursor, "UTF-8")}")
        }
        return get("/users.list?$params")
    }

    // GET /v1/users.find_by_email
    fun findUserByEmail(email: String): JsonObject =
        get("/users.find_by_email?email=${URLEncoder.encode(email, "UTF-8")}")

    // GET /v1/conversations.users
    @Throws(UnsupportedEncodingException::class)
    fun getConversationUsers(conversationId: String): JsonObject =
        get("/conversations.users?conversation_id=${URLEncoder.encode(conversationId, "UTF-8")}")

    private fun post(path: String, body: JsonObject): JsonObject =
        request("POST", path, body)

    private fun get(path: String): JsonObject = request("GET", path, null)

    private fun request(method: String, path: String, body: JsonObject?): JsonObject {
        val url = URL("$baseUrl$path")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.setRequestProperty("Authorization", "Bearer $appKey")
        conn.setRequestProperty("Accept", "application/json")
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            // Output is enabled only when a body will be written, so GET calls send no request
            // body.
            conn.doOutput = true
        }
        // Both values are in milliseconds (15 s to connect, 30 s to read), and exceeding either
        // throws a SocketTimeoutException.
        conn.connectTimeout = 15000
        conn.readTimeout = 30000

        if (body != null) {
            // The body must be written before responseCode is read, since reading the status
            // completes the request.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                it.write(json.encodeToString(JsonObject.serializer(), body))
            }
        }

        val status = conn.responseCode
        // errorStream can be null when the server sends no body, and the elvis fallback then
        // yields "{}".
        val stream = if (status in 200..299) conn.inputStream else conn.errorStream
        val responseBody = stream?.use {
            BufferedReader(InputStreamReader(it, Charsets.UTF_8)).readText()
        } ?: "{}"

        if (status !in 200..299) {
            throw KakaoworkApiException(status, responseBody)
        }

        // This throws if the body is not a JSON object, for example an array or plain text.
        val parsed = Json.parseToJsonElement(responseBody).jsonObject
        // A 2xx response can still report failure through "success": false
        val success = parsed["success"]?.let { (it as? JsonPrimitive)?.booleanOrNull }
        if (success == false) {
            val errorObj = parsed["error"] as? JsonObject
            val msg = errorObj?.toString() ?: parsed.toString()
            // The code is always 200 here, even if the real status was another 2xx such as 201.
            throw KakaoworkApiException(200, msg)
        }
        return parsed
    }
}

/**
 * Matching ignores case, so both "TRUE" and "true" (as a string or a literal) map to true.
 */
private val JsonPrimitive.booleanOrNull: Boolean?
    get() = when (content.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
