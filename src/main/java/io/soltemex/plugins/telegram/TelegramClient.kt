/*
 * Calls Telegram Bot API methods over HTTP and returns each reply as a JSON object. call sends a
 * POST with a JSON body and callGet sends a bare GET. Both go through request, which builds the
 * URL from the base URL, the token and the method name, reads the reply, and raises
 * TelegramApiException on any non-2xx status.
 */
package io.soltemex.plugins.telegram

import io.soltemex.plugin.PluginConfig
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Telegram Bot API client (JDK HttpURLConnection).
 *
 * Each method is called as `<baseUrl>/bot<token>/<method>`. Errors translate to
 * TelegramApiException with the response body preserved for diagnosis.
 */
class TelegramClient(
    private val botToken: String,
    private val baseUrl: String = PluginConfig.apiUrl("telegram", "https://api.telegram.org")
) {
    /** POST with a JSON body. */
    fun call(method: String, body: JsonObject): JsonObject = request("POST", method, body)

    /** GET without parameters. */
    fun callGet(method: String): JsonObject = request("GET", method, null)

    private fun request(httpMethod: String, method: String, body: JsonObject?): JsonObject {
        val conn = URL("$baseUrl/bot$botToken/$method").openConnection() as HttpURLConnection
        conn.requestMethod = httpMethod
        conn.setRequestProperty("Accept", "application/json")
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.doOutput = true
        }
        // Connecting may take up to 15 seconds and each read up to 30. Past either limit the
        // connection throws an IOException, which is not caught here.
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000

        // The body must be written before responseCode is read, because reading it sends the
        // request.
        if (body != null) {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        }

        val code = conn.responseCode
        // A non-2xx reply carries its body on errorStream, which may be null; in that case the
        // text falls back to an empty string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let { s ->
            InputStreamReader(s, Charsets.UTF_8).buffered().use { r -> r.readText() }
        } ?: ""
        conn.disconnect()

        if (code !in 200..299) {
            throw TelegramApiException(code, text)
        }
        // A 2xx body that is not a JSON object makes this line throw instead of returning.
        return Json.parseToJsonElement(text).jsonObject
    }
}
