/*
 * Runs plugin steps whose pluginId is "lineworks" by calling a LineWorksClient and wrapping each
 * reply in an ExecutionResult. The access token and bot ID are read once, at construction, and the
 * client exists only when a token was found. execute checks for the client first, then sends the
 * step to one private handler chosen by its action name. Each handler checks its params, calls the
 * client and builds its output, mostly through successPlain. Exceptions thrown during dispatch
 * become failure results according to their type, and cancel always returns false.
 */
package io.soltemex.plugins.lineworks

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

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * LINE WORKS Plugin Executor — 업무용 메신저 Bot API
 *
 * 지원 액션:
 * - send_message_to_user: 1:1 DM (사용자 ID)
 * - send_message_to_channel: 채널 메시지
 * - list_channels: 채널 목록
 * - get_user: 사용자 정보 조회
 * - get_bot_info: 봇 자신 정보 조회
 *
 * 환경변수:
 * - SOLTEMEX_PLUGIN_LINEWORKS_ACCESS_TOKEN: 액세스 토큰 (필수)
 * - SOLTEMEX_PLUGIN_LINEWORKS_BOT_ID: Bot ID (일부 엔드포인트는 안 해도 됨)
 */
class LineWorksExecutor(
    config: PluginConfig
) : Executor {

    /**
     * A key present in config.env wins, and System.getenv is consulted only when the key is absent
     * there.
     */
    private val accessToken: String? =
        (config.env["SOLTEMEX_PLUGIN_LINEWORKS_ACCESS_TOKEN"]
            ?: System.getenv("SOLTEMEX_PLUGIN_LINEWORKS_ACCESS_TOKEN"))

    private val botId: String? =
        (config.env["SOLTEMEX_PLUGIN_LINEWORKS_BOT_ID"]
            ?: System.getenv("SOLTEMEX_PLUGIN_LINEWORKS_BOT_ID"))

    /**
     * Null when no token is configured; execute rejects the step before dispatch in that case,
     * which is why every handler can use client!!.
     */
    private val client: LineWorksClient? =
        accessToken?.let { LineWorksClient(it, botId) }

    override fun canHandle(step: ExecutionStep): Boolean =
        step is ExecutionStep.PluginStep && step.pluginId == "lineworks"

    override suspend fun execute(
        step: ExecutionStep,
        context: ExecutionContext
    ): ExecutionResult {
        // Unchecked cast that relies on canHandle having accepted the step; any other step type
        // throws ClassCastException here, outside the try below.
        val ps = step as ExecutionStep.PluginStep
        val startedAt = Instant.now()

        // Because this check runs before dispatch, a missing token is reported for every action,
        // unknown actions included.
        if (client == null) {
            val error = ExecutionError.contractViolation(
                code = "MISSING_ACCESS_TOKEN",
                message = "LINE WORKS access token not configured. Set SOLTEMEX_PLUGIN_LINEWORKS_ACCESS_TOKEN env var."
            )
            return ExecutionResult.failure(error, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
        }

        return try {
            when (ps.action) {
                "send_message_to_user" -> sendMessageToUser(ps, startedAt)
                "send_message_to_channel" -> sendMessageToChannel(ps, startedAt)
                "list_channels" -> listChannels(ps, startedAt)
                "get_user" -> getUser(ps, startedAt)
                "get_bot_info" -> getBotInfo(ps, startedAt)
                else -> contractViolation(
                    ps.stepId,
                    "UNKNOWN_ACTION",
                    "Unknown lineworks action: ${ps.action}. Valid: send_message_to_user, send_message_to_channel, list_channels, get_user, get_bot_info"
                )
            }
        } catch (e: LineWorksApiException) {
            val error = ExecutionError.ioError(
                code = "LINEWORKS_API_ERROR",
                message = "LINE WORKS API ${e.code}: ${e.responseBody.take(300)}"
            )
            ExecutionResult.failure(error, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
        } catch (e: IllegalStateException) {
            val error = ExecutionError.contractViolation("MISSING_BOT_ID", e.message ?: "")
            ExecutionResult.failure(error, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
        } catch (e: Exception) {
            val error = ExecutionError.ioError(
                code = "LINEWORKS_ERROR",
                message = "LINE WORKS error: ${e.message}"
            )
            ExecutionResult.failure(error, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
        }
    }

    private fun sendMessageToUser(
        ps: ExecutionStep.PluginStep, startedAt: Instant
    ): ExecutionResult {
        // A missing parameter returns a contract-violation result instead of throwing, so the
        // catch blocks in execute never see it.
        val userId = ps.params["user_id"]
            ?: return contractViolation(ps.stepId, "MISSING_USER_ID", "send_message_to_user requires 'user_id'")
        val text = ps.params["text"]
            ?: return contractViolation(ps.stepId, "MISSING_TEXT", "send_message_to_user requires 'text'")

        // Produces {"content":{"type":"text","text":...}}; for text "hi" the body is
        // {"content":{"type":"text","text":"hi"}}.
        val body = buildJsonObject {
            put("content", buildJsonObject {
                put("type", "text")
                put("text", text)
            })
        }
        // The client's reply is passed through unchanged under "raw", next to the user_id that was
        // sent.
        val result = client!!.sendBotMessageToUser(userId, body)
        return successPlain(ps, startedAt, "send_message_to_user", mapOf(
            "user_id" to JsonPrimitive(userId),
            "raw" to result
        ))
    }

    private fun sendMessageToChannel(
        ps: ExecutionStep.PluginStep, startedAt: Instant
    ): ExecutionResult {
        val channelId = ps.params["channel_id"]
            ?: return contractViolation(ps.stepId, "MISSING_CHANNEL_ID", "send_message_to_channel requires 'channel_id'")
        val text = ps.params["text"]
            ?: return contractViolation(ps.stepId, "MISSING_TEXT", "send_message_to_channel requires 'text'")

        // Same body shape as the direct message, with only the target ID differing.
        val body = buildJsonObject {
            put("content", buildJsonObject {
                put("type", "text")
                put("text", text)
            })
        }
        val result = client!!.sendBotMessageToChannel(channelId, body)
        return successPlain(ps, startedAt, "send_message_to_channel", mapOf(
            "channel_id" to JsonPrimitive(channelId),
            "raw" to result
        ))
    }

    private fun listChannels(
        ps: ExecutionStep.PluginStep, startedAt: Instant
    ): ExecutionResult {
        val domainId = ps.params["domain_id"]
        // Falls back to 100 when the param is absent or not an integer: "20" gives 20, while "abc"
        // gives 100.
        val limit = ps.params["limit"]?.toIntOrNull() ?: 100
        val result = client!!.listChannels(domainId, limit)
        // If the reply has no "channels" key, or it is not an array, an empty array is used and
        // count becomes 0.
        val channels = result["channels"] as? JsonArray ?: JsonArray(emptyList())

        // Built directly instead of through successPlain, so this output carries no "status" field
        // and no "raw" reply.
        val output = StepOutput.json(ps.stepId, mapOf(
            "action" to JsonPrimitive("list_channels"),
            "count" to JsonPrimitive(channels.size),
            "channels" to channels
        ), Duration.between(startedAt, Instant.now()).toMillis())
        return ExecutionResult.success(output, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
    }

    private fun getUser(
        ps: ExecutionStep.PluginStep, startedAt: Instant
    ): ExecutionResult {
        val userId = ps.params["user_id"]
            ?: return contractViolation(ps.stepId, "MISSING_USER_ID", "get_user requires 'user_id'")
        val result = client!!.getUser(userId)
        return successPlain(ps, startedAt, "get_user", mapOf("raw" to result))
    }

    private fun getBotInfo(
        ps: ExecutionStep.PluginStep, startedAt: Instant
    ): ExecutionResult {
        // Takes no params, so nothing can fail here before the client call.
        val result = client!!.getMyBotInfo()
        return successPlain(ps, startedAt, "get_bot_info", mapOf("raw" to result))
    }

    // ── Helpers ──

    private fun successPlain(
        ps: ExecutionStep.PluginStep,
        startedAt: Instant,
        action: String,
        extra: Map<String, JsonElement>
    ): ExecutionResult {
        // action and status are inserted first and extra after, so an extra key with either name
        // would replace them.
        val data = buildMap {
            put("action", JsonPrimitive(action))
            put("status", JsonPrimitive("ok"))
            putAll(extra)
        }
        // The duration runs from the startedAt captured in execute, so it covers validation and
        // the API call, while the meta takes its own separate Instant.now().
        val output = StepOutput.json(ps.stepId, data, Duration.between(startedAt, Instant.now()).toMillis())
        return ExecutionResult.success(output, ExecutionMeta.of(ps.stepId, startedAt, Instant.now()))
    }

    private fun contractViolation(stepId: String, code: String, message: String): ExecutionResult =
        ExecutionResult.contractViolation(stepId, code, message)

    /**
     * Cancellation is not supported; a running call is never interrupted.
     */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = false
}
