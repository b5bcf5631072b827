/*
 * Runs Slack plug-in steps by calling Slack Web API methods over plain HttpURLConnection. execute
 * first checks the token configuration, then dispatches on the step's action to one handler per
 * action. Each handler validates its params, sends a JSON POST or a query-string GET, and turns
 * selected response fields into a JSON step output. Both HTTP helpers funnel responses through
 * readBody and checked, which raise SlackApiError for non-2xx status codes or for `ok` not being
 * true. execute maps SlackApiError and any other exception to failure results.
 */
package io.soltemex.plugins.slack

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionError
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.StepOutput
import io.soltemex.plugin.PluginConfig
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Slack Executor — `plugin.slack` step 처리 (Slack Web API).
 *
 * | action           | API                    | params |
 * |------------------|------------------------|--------|
 * | `send_message`   | chat.postMessage       | channel, text (thread_ts, token_type=bot/user) |
 * | `read_messages`  | conversations.history  | channel (limit, oldest, latest) |
 * | `search`         | search.messages        | query (count, sort, sort_dir) — USER_TOKEN |
 * | `list_channels`  | conversations.list     | (limit, types) |
 * | `list_users`     | users.list             | (limit) |
 * | `add_reaction`   | reactions.add          | channel, timestamp, name |
 * | `delete_message` | chat.delete            | channel, ts |
 *
 * 설정: SOLTEMEX_PLUGIN_SLACK_BOT_TOKEN / _USER_TOKEN / _API_URL (기본 https://slack.com/api).
 */
class SlackExecutor(config: PluginConfig) : Executor {

    /**
     * Exposes validate, validateUserToken, botToken and userToken. The `!!` uses further down rely
     * on those validations having returned null first.
     */
    private val slackConfig = SlackConfig(config)

    private val apiUrl = config.env["API_URL"]?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://slack.com/api"

    /**
     * Matches only plugin steps whose pluginId is exactly "slack".
     */
    override fun canHandle(step: ExecutionStep): Boolean =
        step is ExecutionStep.PluginStep && step.pluginId == "slack"

    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        // The unchecked cast sits outside the try. It assumes callers only pass steps that
        // canHandle accepted.
        val ps = step as ExecutionStep.PluginStep
        val startedAt = Instant.now()

        // Runs before every action, including search, and always reports the code
        // MISSING_BOT_TOKEN whatever problem validate describes.
        slackConfig.validate()?.let { problem ->
            return ExecutionResult.failure(
                ExecutionError.contractViolation("MISSING_BOT_TOKEN", "Slack $problem. Set SOLTEMEX_PLUGIN_SLACK_BOT_TOKEN."),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }

        // Unknown actions become a contract violation that lists the seven accepted names, and no
        // request is sent for them.
        return try {
            when (ps.action) {
                "send_message" -> sendMessage(ps, startedAt)
                "read_messages" -> readMessages(ps, startedAt)
                "search" -> search(ps, startedAt)
                "list_channels" -> listChannels(ps, startedAt)
                "list_users" -> listUsers(ps, startedAt)
                "add_reaction" -> addReaction(ps, startedAt)
                "delete_message" -> deleteMessage(ps, startedAt)
                else -> ExecutionResult.contractViolation(
                    ps.stepId,
                    "UNKNOWN_ACTION",
                    "Unknown slack action: ${ps.action}. Valid: send_message, read_messages, search, list_channels, list_users, add_reaction, delete_message"
                )
            }
        } catch (e: SlackApiError) {
            // This catches Slack-level errors such as "channel_not_found" and also HTTP failures.
            // For HTTP failures readBody puts "HTTP <code>" in place of the method.
            ExecutionResult.failure(
                ExecutionError.ioError("SLACK_API_ERROR", "Slack ${e.method}: ${e.error}"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } catch (e: Exception) {
            // Catches everything else, such as connect or read timeouts, malformed URLs and JSON
            // that is not an object. The message is reported as SLACK_ERROR.
            ExecutionResult.failure(
                ExecutionError.ioError("SLACK_ERROR", "Slack error: ${e.message}"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }
    }

    /** Slack calls are not interrupted. */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = false

    // ── Actions ──

    private fun sendMessage(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // Required params are checked in order (channel, then text), so only the first missing one
        // is reported.
        val channel = ps.params["channel"]
            ?: return missing(ps, "channel", "send_message")
        val text = ps.params["text"]
            ?: return missing(ps, "text", "send_message")
        // token_type=user posts under the user's name and needs USER_TOKEN.
        val token = if (ps.params["token_type"] == "user") {
            // Only the exact value "user" selects the user token. Any other value, or none, uses
            // the bot token.
            slackConfig.validateUserToken()?.let {
                return ExecutionResult.contractViolation(ps.stepId, "MISSING_USER_TOKEN", it)
            }
            // validateUserToken returned null on this path, which the `!!` relies on.
            slackConfig.userToken!!
        } else slackConfig.botToken!!
        // thread_ts is added only when given. Without it the message posts to the channel rather
        // than as a reply.
        val body = buildJsonObject {
            put("channel", channel)
            put("text", text)
            ps.params["thread_ts"]?.let { put("thread_ts", it) }
        }
        val result = post("chat.postMessage", token, body)
        // The channel echoed by Slack is preferred over the requested one. If Slack omits ts, an
        // empty string is returned in its place.
        return success(ps, startedAt, mapOf(
            "action" to JsonPrimitive("send_message"),
            "status" to JsonPrimitive("ok"),
            "channel" to (result["channel"] ?: JsonPrimitive(channel)),
            "ts" to (result["ts"] ?: JsonPrimitive("")),
        ))
    }

    private fun readMessages(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val channel = ps.params["channel"]
            ?: return missing(ps, "channel", "read_messages")
        // limit is passed through as text with a default of "20". Slack validates the value, not
        // this code.
        val query = mutableMapOf("channel" to channel, "limit" to (ps.params["limit"] ?: "20"))
        ps.params["oldest"]?.let { query["oldest"] = it }
        ps.params["latest"]?.let { query["latest"] = it }
        // Uses the bot token, which validate() at the start of execute has checked.
        val result = get("conversations.history", slackConfig.botToken!!, query)
        // A response without a "messages" array yields an empty list and count 0 rather than an
        // error.
        val messages = result["messages"] as? JsonArray ?: JsonArray(emptyList())
        return success(ps, startedAt, mapOf(
            "action" to JsonPrimitive("read_messages"),
            "channel" to JsonPrimitive(channel),
            "count" to JsonPrimitive(messages.size),
            "messages" to messages,
        ))
    }

    private fun search(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val q = ps.params["query"]
            ?: return missing(ps, "query", "search")
        // The user-token check runs after the query check, so a missing query is reported first.
        slackConfig.validateUserToken()?.let {
            return ExecutionResult.contractViolation(ps.stepId, "MISSING_USER_TOKEN", it)
        }
        val query = mutableMapOf("query" to q, "count" to (ps.params["count"] ?: "20"))
        ps.params["sort"]?.let { query["sort"] = it }
        ps.params["sort_dir"]?.let { query["sort_dir"] = it }
        // search always uses the user token. There is no token_type switch here.
        val result = get("search.messages", slackConfig.userToken!!, query)
        // Matches sit nested under messages.matches. If either level is missing or has the wrong
        // type, the result is an empty list.
        val matches = (result["messages"] as? JsonObject)?.get("matches") as? JsonArray ?: JsonArray(emptyList())
        return success(ps, startedAt, mapOf(
            "action" to JsonPrimitive("search"),
            "query" to JsonPrimitive(q),
            "count" to JsonPrimitive(matches.size),
            "matches" to matches,
        ))
    }

    private fun listChannels(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // Defaults are 100 results and public channels only. Passing types such as
        // "public_channel,private_channel" widens the listing.
        val query = mapOf(
            "limit" to (ps.params["limit"] ?: "100"),
            "types" to (ps.params["types"] ?: "public_channel"),
        )
        val result = get("conversations.list", slackConfig.botToken!!, query)
        val channels = result["channels"] as? JsonArray ?: JsonArray(emptyList())
        return success(ps, startedAt, mapOf(
            "action" to JsonPrimitive("list_channels"),
            "count" to JsonPrimitive(channels.size),
            "channels" to channels,
        ))
    }

    private fun listUsers(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // Only limit is forwarded. The result holds a single response page of members.
        val result = get("users.list", slackConfig.botToken!!, mapOf("limit" to (ps.params["limit"] ?: "100")))
        val members = result["members"] as? JsonArray ?: JsonArray(emptyList())
        return success(ps, startedAt, mapOf(
            "action" to JsonPrimitive("list_users"),
            "count" to JsonPrimitive(members.size),
            "users" to members,
        ))
    }

    private fun addReaction(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // Slack's reactions.add takes the emoji name in "name" and the message ts in "timestamp".
        // chat.delete, by contrast, takes "ts".
        val channel = ps.params["channel"] ?: return missing(ps, "channel", "add_reaction")
        val timestamp = ps.params["timestamp"] ?: return missing(ps, "timestamp", "add_reaction")
        val name = ps.params["name"] ?: return missing(ps, "name", "add_reaction")
        // The response body is only checked for ok. Nothing else from it is returned.
        post("reactions.add", slackConfig.botToken!!, buildJsonObject {
            put("channel", channel)
            put("timestamp", timestamp)
            put("name", name)
        })
        return success(ps, startedAt, mapOf(
            "action" to JsonPrimitive("add_reaction"),
            "status" to JsonPrimitive("ok"),
            "name" to JsonPrimitive(name),
        ))
    }

    private fun deleteMessage(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val channel = ps.params["channel"] ?: return missing(ps, "channel", "delete_message")
        val ts = ps.params["ts"] ?: return missing(ps, "ts", "delete_message")
        // As with addReaction, only success or failure of the call is used, and the output echoes
        // the requested ts.
        post("chat.delete", slackConfig.botToken!!, buildJsonObject {
            put("channel", channel)
            put("ts", ts)
        })
        return success(ps, startedAt, mapOf(
            "action" to JsonPrimitive("delete_message"),
            "status" to JsonPrimitive("ok"),
            "ts" to JsonPrimitive(ts),
        ))
    }

    // ── Helpers ──

    private fun missing(ps: ExecutionStep.PluginStep, param: String, action: String): ExecutionResult =
        ExecutionResult.contractViolation(ps.stepId, "MISSING_${param.uppercase()}", "$action requires '$param'")

    /**
     * Two separate Instant.now() calls supply the output duration and the meta end time, so the
     * two can differ slightly.
     */
    private fun success(ps: ExecutionStep.PluginStep, startedAt: Instant, data: Map<String, JsonElement>): ExecutionResult =
        ExecutionResult.success(
            StepOutput.json(ps.stepId, data, Duration.between(startedAt, Instant.now()).toMillis()),
            ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
        )

    /** Slack answers HTTP 200 with `ok: false` on failure; that becomes a [SlackApiError]. */
    private fun checked(method: String, text: String): JsonObject {
        // Non-JSON or non-object bodies throw here. execute then reports them as SLACK_ERROR.
        val json = Json.parseToJsonElement(text).jsonObject
        // Slack replies with HTTP 200 even on failure, so `ok` must be literally true. A missing
        // or false `ok` both fail.
        if (json["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            // Prefers Slack's error code, e.g. "not_in_channel". Otherwise it uses the first 300
            // characters of the raw body.
            throw SlackApiError(method, json["error"]?.jsonPrimitive?.contentOrNull ?: text.take(300))
        }
        return json
    }

    private fun post(method: String, token: String, body: JsonObject): JsonObject {
        val conn = URL("$apiUrl/$method").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // Must be set before getOutputStream, which is what enables sending a request body.
        conn.doOutput = true
        // Times out after 10 s when connecting and after 30 s while waiting for data.
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        return try {
            // `use` closes the writer before readBody asks for the response, which completes the
            // request body.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
            checked(method, readBody(conn))
        } finally {
            // Runs whether or not reading or checking threw, so each call releases its connection.
            conn.disconnect()
        }
    }

    private fun get(method: String, token: String, params: Map<String, String>): JsonObject {
        // Keys and values are form-encoded in map order. For example, query "from:me hi" with
        // count 20 becomes "query=from%3Ame+hi&count=20".
        val qs = params.entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
        // Every caller passes at least one param, so the query string is never empty here.
        val conn = URL("$apiUrl/$method?$qs").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.connectTimeout = 10_000
        conn.readTimeout = 30_000
        return try {
            checked(method, readBody(conn))
        } finally {
            conn.disconnect()
        }
    }

    private fun readBody(conn: HttpURLConnection): String {
        val code = conn.responseCode
        // Non-2xx responses are read from errorStream, which may be null. In that case the body
        // becomes an empty string.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered().use { r -> r.readText() } } ?: ""
        // Throwing only after reading puts up to 300 characters of the error body into the
        // message, e.g. "HTTP 429".
        if (code !in 200..299) throw SlackApiError("HTTP $code", text.take(300))
        return text
    }

    /**
     * Carries the failing API method and Slack's error text, which execute turns into an
     * SLACK_API_ERROR result.
     */
    private class SlackApiError(val method: String, val error: String) : RuntimeException("$method: $error")
}
