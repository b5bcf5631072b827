/*
 * Handles Kakaowork plugin steps by sending each step's action to a handler that checks its
 * params, builds a JSON body, calls KakaoworkClient and wraps the reply in a JSON StepOutput. The
 * client is built once from the app key; if there is no key, every execute call returns a
 * MISSING_APP_KEY failure before any handler runs. Handlers return contract violations for missing
 * params themselves. Exceptions from the client or from JSON parsing are turned into failure
 * results by execute's catch blocks, whose order decides the error code. Callers are expected to
 * check canHandle before execute, since execute casts the step without checking.
 */
package io.soltemex.plugins.kakaowork

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionError
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.StepOutput
import io.soltemex.plugin.PluginConfig

import java.time.Duration
import java.time.Instant

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put

/**
 * Kakaowork executor — sends messages to Kakaowork users / group rooms via the
 * Kakaowork Bot API.
 *
 * Supported actions:
 *   - send_message           (conversation_id + text)
 *   - send_message_by_email  (email + text)
 *   - list_conversations     (conversation IDs + metadata)
 *   - list_users             (user IDs + display info, paginated)
 *   - find_user_by_email     (resolve email → user_id)
 *   - open_conversation      (get/create DM or group conversation ID)
 *
 * Configuration (env vars):
 *   - SOLTEMEX_PLUGIN_KAKAOWORK_APP_KEY — Bearer token from Kakaowork app
 */
class KakaoworkExecutor(config: PluginConfig) : Executor {

    /**
     * The plugin config map wins; the process environment is read only when the config has no
     * entry for the key.
     */
    private val appKey: String? =
        config.env["SOLTEMEX_PLUGIN_KAKAOWORK_APP_KEY"]
            ?: System.getenv("SOLTEMEX_PLUGIN_KAKAOWORK_APP_KEY")

    /**
     * Null when no key was found; the handlers' client!! calls rely on execute returning early in
     * that case.
     */
    private val client: KakaoworkClient? = appKey?.let { KakaoworkClient(it) }

    /**
     * Only plugin steps whose pluginId is exactly "kakaowork" match; the action is not checked
     * here, so unknown actions still reach execute.
     */
    override fun canHandle(step: ExecutionStep): Boolean =
        step is ExecutionStep.PluginStep && step.pluginId == "kakaowork"

    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        // The cast runs before the try block, so a step that canHandle would reject throws
        // ClassCastException to the caller instead of becoming a failure result.
        val ps = step as ExecutionStep.PluginStep
        // Taken once and passed to every handler, so the reported duration covers param checks,
        // the API call and building the output.
        val startedAt = Instant.now()

        // This guard is what makes the client!! calls in the handlers non-null.
        if (client == null) {
            return ExecutionResult.failure(
                ExecutionError.contractViolation(
                    "MISSING_APP_KEY",
                    "Kakaowork app key not configured. Set SOLTEMEX_PLUGIN_KAKAOWORK_APP_KEY env var."
                ),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }

        return try {
            // Each branch returns a result directly; an unknown action becomes UNKNOWN_ACTION
            // without calling the API.
            when (ps.action) {
                "send_message" -> sendMessage(ps, startedAt)
                "send_message_by_email" -> sendMessageByEmail(ps, startedAt)
                "open_conversation" -> openConversation(ps, startedAt)
                "list_conversations" -> listConversations(ps, startedAt)
                "list_users" -> listUsers(ps, startedAt)
                "find_user_by_email" -> findUserByEmail(ps, startedAt)
                else -> contractViolation(
                    ps.stepId,
                    "UNKNOWN_ACTION",
                    "Unknown kakaowork action: ${ps.action}. Valid: send_message, send_message_by_email, open_conversation, list_conversations, list_users, find_user_by_email"
                )
            }
        } catch (e: KakaoworkApiException) {
            // Only the first 300 characters of the response body are kept, so a 2000-character
            // error page is cut to 300 in the message.
            ExecutionResult.failure(
                ExecutionError.ioError(
                    "KAKAOWORK_API_ERROR",
                    "Kakaowork API ${e.code}: ${e.responseBody.take(300)}"
                ),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } catch (e: IllegalArgumentException) {
            // Must come before the generic Exception catch. kotlinx SerializationException extends
            // IllegalArgumentException, and jsonArray throws IllegalArgumentException for
            // non-arrays, so malformed blocks or user_ids JSON lands here as INVALID_PARAM.
            ExecutionResult.failure(
                ExecutionError.contractViolation("INVALID_PARAM", e.message ?: "Invalid parameter"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } catch (e: Exception) {
            // Anything else, such as network failures, becomes KAKAOWORK_ERROR with the exception
            // message.
            ExecutionResult.failure(
                ExecutionError.ioError("KAKAOWORK_ERROR", "Kakaowork error: ${e.message}"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }
    }

    // ═══════════════════════════════════════════════════════
    // send_message
    // params: conversation_id (required), text (required), blocks? (optional JSON array)
    //   Use open_conversation or list_conversations first to resolve user_id → conversation_id.
    // ═══════════════════════════════════════════════════════
    private fun sendMessage(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // Only absence is checked; an empty or blank value is sent to the API as it is.
        val conversationId = ps.params["conversation_id"]
            ?: return contractViolation(ps.stepId, "MISSING_CONVERSATION_ID",
                "send_message requires 'conversation_id'. Use list_conversations or open_conversation to get one.")

        val text = ps.params["text"]
            ?: return contractViolation(ps.stepId, "MISSING_TEXT", "send_message requires 'text'")

        // The request body uses the same field names as the step params, so values go through
        // unchanged.
        val body = buildJsonObject {
            put("conversation_id", conversationId)
            put("text", text)
            // blocks arrives as a string and must parse to a JSON array; a JSON object or invalid
            // JSON throws and is reported as INVALID_PARAM.
            ps.params["blocks"]?.let { blocksStr ->
                put("blocks", Json.parseToJsonElement(blocksStr).jsonArray)
            }
        }

        // The whole API response is echoed under raw, next to the conversation_id that was sent.
        val result = client!!.sendMessage(body)
        return successPlain(ps, startedAt, "send_message", mapOf(
            "conversation_id" to JsonPrimitive(conversationId),
            "raw" to result
        ))
    }

    // ═══════════════════════════════════════════════════════
    // send_message_by_email
    // params: email (required), text (required), blocks? (optional JSON array)
    // ═══════════════════════════════════════════════════════
    private fun sendMessageByEmail(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // send_message_by_email mirrors send_message, but the recipient is an email instead of a
        // conversation id.
        val email = ps.params["email"]
            ?: return contractViolation(ps.stepId, "MISSING_EMAIL", "send_message_by_email requires 'email'")

        val text = ps.params["text"]
            ?: return contractViolation(ps.stepId, "MISSING_TEXT", "send_message_by_email requires 'text'")

        val body = buildJsonObject {
            put("email", email)
            put("text", text)
            ps.params["blocks"]?.let { blocksStr ->
                put("blocks", Json.parseToJsonElement(blocksStr).jsonArray)
            }
        }

        // No lookup of the email happens here; it is sent to the client as is.
        val result = client!!.sendMessageByEmail(body)
        return successPlain(ps, startedAt, "send_message_by_email", mapOf(
            "email" to JsonPrimitive(email),
            "raw" to result
        ))
    }

    // ═══════════════════════════════════════════════════════
    // open_conversation — get or create conversation ID for user(s)
    // params: user_ids (required, comma-separated or JSON array)
    //   Returns conversation_id usable with send_message
    // ═══════════════════════════════════════════════════════
    private fun openConversation(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val userIds = ps.params["user_ids"]
            ?: return contractViolation(ps.stepId, "MISSING_USER_IDS",
                "open_conversation requires 'user_ids' (콤마 구분 또는 JSON array)")

        // The format is detected by a leading "[" after trimming. JSON input is passed through
        // with its element types intact, so numbers stay numbers.
        val userIdsJson: JsonArray = if (userIds.trim().startsWith("[")) {
            Json.parseToJsonElement(userIds).jsonArray
        } else {
            buildJsonArray {
                // Example: "u1, u2,,u3 " becomes ["u1","u2","u3"]; blank pieces are dropped and
                // every id becomes a JSON string.
                userIds.split(",").map { it.trim() }.filter { it.isNotBlank() }.forEach { add(JsonPrimitive(it)) }
            }
        }

        val body = buildJsonObject { put("user_ids", userIdsJson) }
        val result = client!!.openConversation(body)

        // Extract conversation_id from response
        val conv = result["conversation"] as? JsonObject
        // If conversation or its id is missing or not the expected shape, conversation_id is
        // output as JSON null and the step still succeeds.
        val convId = (conv?.get("id") as? JsonPrimitive)?.content

        // Unlike successPlain, this output has no status field.
        val output = StepOutput.json(ps.stepId, buildMap {
            put("action", JsonPrimitive("open_conversation"))
            put("conversation_id", convId?.let { JsonPrimitive(it) } ?: JsonNull)
            put("raw", result)
        }, Duration.between(startedAt, Instant.now()).toMillis())
        return ExecutionResult.success(output, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
    }

    // ═══════════════════════════════════════════════════════
    // list_conversations
    // params: limit? (int, default 100)
    // ═══════════════════════════════════════════════════════
    private fun listConversations(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // A missing or non-numeric limit such as "abc" falls back to 100; the value is not clamped
        // before it reaches the client.
        val limit = ps.params["limit"]?.toIntOrNull() ?: 100
        val result = client!!.listConversations(limit)

        // A missing or non-array conversations field yields an empty list and a count of 0 rather
        // than a failure.
        val conversations = result["conversations"] as? JsonArray ?: JsonArray(emptyList())
        val output = StepOutput.json(ps.stepId, mapOf(
            "action" to JsonPrimitive("list_conversations"),
            "count" to JsonPrimitive(conversations.size),
            "conversations" to conversations
        ), Duration.between(startedAt, Instant.now()).toMillis())
        return ExecutionResult.success(output, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
    }

    // ═══════════════════════════════════════════════════════
    // list_users
    // params: limit? (int, default 100), cursor? (for pagination)
    // ═══════════════════════════════════════════════════════
    private fun listUsers(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val limit = ps.params["limit"]?.toIntOrNull() ?: 100
        val cursor = ps.params["cursor"]
        // cursor is null when the param is absent, and it is passed to the client that way.
        val result = client!!.listUsers(limit, cursor)

        val users = result["users"] as? JsonArray ?: JsonArray(emptyList())
        // The response cursor is copied out so the caller can pass it back as the cursor param for
        // the next page.
        val nextCursor = result["cursor"] ?: JsonNull
        val output = StepOutput.json(ps.stepId, mapOf(
            "action" to JsonPrimitive("list_users"),
            "count" to JsonPrimitive(users.size),
            "users" to users,
            "next_cursor" to nextCursor
        ), Duration.between(startedAt, Instant.now()).toMillis())
        return ExecutionResult.success(output, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
    }

    // ═══════════════════════════════════════════════════════
    // find_user_by_email
    // params: email (required)
    // ═══════════════════════════════════════════════════════
    private fun findUserByEmail(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val email = ps.params["email"]
            ?: return contractViolation(ps.stepId, "MISSING_EMAIL", "find_user_by_email requires 'email'")

        val result = client!!.findUserByEmail(email)
        val user = result["user"]
        // user_id is null when user is absent or not an object, or when its id is not a primitive;
        // the raw user element is still returned.
        val userId = (user as? JsonObject)?.get("id")?.let { (it as? JsonPrimitive)?.content }

        val output = StepOutput.json(ps.stepId, mapOf(
            "action" to JsonPrimitive("find_user_by_email"),
            "email" to JsonPrimitive(email),
            "user_id" to (userId?.let { JsonPrimitive(it) } ?: JsonNull),
            "user" to (user ?: JsonNull)
        ), Duration.between(startedAt, Instant.now()).toMillis())
        return ExecutionResult.success(output, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
    }

    // ═══════════════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════════════

    private fun successPlain(
        ps: ExecutionStep.PluginStep, startedAt: Instant,
        action: String, extra: Map<String, JsonElement>
    ): ExecutionResult {
        // action and status come first; putAll then lets extra override them, though neither
        // caller passes those keys.
        val data = mutableMapOf<String, JsonElement>(
            "action" to JsonPrimitive(action),
            "status" to JsonPrimitive("ok")
        )
        data.putAll(extra)
        val output = StepOutput.json(ps.stepId, data, Duration.between(startedAt, Instant.now()).toMillis())
        return ExecutionResult.success(output, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
    }

    /**
     * Used for param errors found before any API call, so these failures carry no timing meta
     * built here.
     */
    private fun contractViolation(stepId: String, code: String, message: String) =
        ExecutionResult.contractViolation(stepId, code, message)

    /**
     * Always reports that cancellation did not happen; a running API call is not interrupted.
     */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = false
}
