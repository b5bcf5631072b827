/*
 * Runs Microsoft Teams steps for the plugin whose id is "teams", using a Graph API access token
 * read when the executor is built. execute first refuses every step when no token was found, then
 * picks a handler by the step's action name. Each handler checks its required string params, calls
 * TeamsClient and wraps the JSON it gets back in a StepOutput. Errors thrown by the client become
 * ioError failures, while missing params and unknown actions become contract violations.
 */
package io.soltemex.plugins.teams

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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * TeamsExecutor — Microsoft Teams (Graph API) chat / team / channel 자동화.
 *
 * 인증: `SOLTEMEX_PLUGIN_TEAMS_ACCESS_TOKEN` (plugin config env 우선, 없으면 시스템 환경변수).
 */
class TeamsExecutor(config: PluginConfig) : Executor {

    /**
     * The token is looked up once, at construction: the plugin config env wins, and the process
     * environment is used only when the config has no such key.
     */
    private val accessToken: String? = config.env["SOLTEMEX_PLUGIN_TEAMS_ACCESS_TOKEN"]
        ?: System.getenv("SOLTEMEX_PLUGIN_TEAMS_ACCESS_TOKEN")
    /**
     * The client exists only when a token was found, so one TeamsClient serves every step this
     * executor runs.
     */
    private val client: TeamsClient? = accessToken?.let { TeamsClient(it) }

    /**
     * Only plugin steps tagged "teams" are accepted; execute depends on this check having passed
     * before it is called.
     */
    override fun canHandle(step: ExecutionStep): Boolean =
        step is ExecutionStep.PluginStep && step.pluginId == "teams"

    /**
     * startedAt is taken before any check, so the reported duration also covers validation and the
     * API call.
     */
    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        val ps = step as ExecutionStep.PluginStep
        val startedAt = Instant.now()

        // The token check comes before the action is looked at, so a step with no token fails with
        // MISSING_ACCESS_TOKEN even if its action name is unknown.
        if (client == null) {
            return ExecutionResult.failure(
                error = ExecutionError.contractViolation(
                    "MISSING_ACCESS_TOKEN",
                    "Teams access token not configured. Set SOLTEMEX_PLUGIN_TEAMS_ACCESS_TOKEN env var."
                ),
                meta = ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }

        // Handlers return contract violations for bad input instead of throwing, so the catch
        // blocks below only see failures from the client or from building the result.
        return try {
            when (ps.action) {
                "send_chat_message" -> sendChatMessage(ps, startedAt)
                "send_channel_message" -> sendChannelMessage(ps, startedAt)
                "list_chats" -> listChats(ps, startedAt)
                "list_teams" -> listTeams(ps, startedAt)
                "list_channels" -> listChannels(ps, startedAt)
                "get_me" -> getMe(ps, startedAt)
                else -> contractViolation(
                    ps.stepId, "UNKNOWN_ACTION",
                    "Unknown teams action: ${ps.action}. Valid: send_chat_message, send_channel_message, list_chats, list_teams, list_channels, get_me"
                )
            }
        } catch (e: TeamsApiException) {
            // TeamsApiException is caught before the general Exception so that the status code is
            // kept. Only the first 300 characters of the response body go into the message; a
            // 2,000-character error body is cut to 300.
            ExecutionResult.failure(
                error = ExecutionError.ioError("TEAMS_API_ERROR", "Teams API ${e.code}: ${e.responseBody.take(300)}"),
                meta = ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } catch (e: Exception) {
            // Any other exception is also reported as an I/O failure, carrying only its message
            // text, which may be null.
            ExecutionResult.failure(
                error = ExecutionError.ioError("TEAMS_ERROR", "Teams error: ${e.message}"),
                meta = ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }
    }

    /**
     * Needs chat_id and text. It checks chat_id first, so a step missing both reports only
     * MISSING_CHAT_ID.
     */
    private fun sendChatMessage(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val chatId = ps.params["chat_id"] ?: return contractViolation(ps.stepId, "MISSING_CHAT_ID", "send_chat_message requires 'chat_id'")
        val text = ps.params["text"] ?: return contractViolation(ps.stepId, "MISSING_TEXT", "send_chat_message requires 'text'")
        // content_type is passed to Graph unchecked and falls back to "text" when absent.
        val contentType = ps.params["content_type"] ?: "text"
        val body = buildJsonObject {
            put("body", buildJsonObject {
                put("contentType", contentType)
                put("content", text)
            })
        }
        // client is non-null here because execute returns before dispatch when it is null.
        val result = client!!.sendChatMessage(chatId, body)
        // The whole client response is returned under "raw", next to the chat id that was used.
        return successPlain(ps, startedAt, "send_chat_message", mapOf("chat_id" to JsonPrimitive(chatId), "raw" to result))
    }

    /**
     * Checks params in a fixed order: team_id, then channel_id, then text. Only the first missing
     * one is reported.
     */
    private fun sendChannelMessage(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val teamId = ps.params["team_id"] ?: return contractViolation(ps.stepId, "MISSING_TEAM_ID", "send_channel_message requires 'team_id'")
        val channelId = ps.params["channel_id"] ?: return contractViolation(ps.stepId, "MISSING_CHANNEL_ID", "send_channel_message requires 'channel_id'")
        val text = ps.params["text"] ?: return contractViolation(ps.stepId, "MISSING_TEXT", "send_channel_message requires 'text'")
        val contentType = ps.params["content_type"] ?: "text"
        val body = buildJsonObject {
            put("body", buildJsonObject {
                put("contentType", contentType)
                put("content", text)
            })
        }
        val result = client!!.sendChannelMessage(teamId, channelId, body)
        return successPlain(ps, startedAt, "send_channel_message", mapOf(
            "team_id" to JsonPrimitive(teamId), "channel_id" to JsonPrimitive(channelId), "raw" to result
        ))
    }

    /**
     * Unlike the send actions, the list actions build their output map directly, so it carries no
     * "status" key.
     */
    private fun listChats(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // A missing or non-numeric top falls back to 50 ("20" gives 20, "abc" gives 50). Other
        // numbers, including 0 or negative ones, are passed on as they are.
        val top = ps.params["top"]?.toIntOrNull() ?: 50
        val result = client!!.listMyChats(top)
        // If the response has no "value" array, or "value" is not an array, an empty list is
        // reported with count 0 instead of failing.
        val chats = (result["value"] as? JsonArray) ?: JsonArray(emptyList())
        return ExecutionResult.success(
            output = StepOutput.json(
                ps.stepId,
                mapOf("action" to JsonPrimitive("list_chats"), "count" to JsonPrimitive(chats.size), "chats" to chats),
                Duration.between(startedAt, Instant.now()).toMillis()
            ),
            meta = ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
        )
    }

    /**
     * Takes no params; any params given are ignored.
     */
    private fun listTeams(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val result = client!!.listMyTeams()
        val teams = (result["value"] as? JsonArray) ?: JsonArray(emptyList())
        return ExecutionResult.success(
            output = StepOutput.json(
                ps.stepId,
                mapOf("action" to JsonPrimitive("list_teams"), "count" to JsonPrimitive(teams.size), "teams" to teams),
                Duration.between(startedAt, Instant.now()).toMillis()
            ),
            meta = ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
        )
    }

    /**
     * team_id is echoed back in the output so callers can tell which team the channel list belongs
     * to.
     */
    private fun listChannels(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val teamId = ps.params["team_id"] ?: return contractViolation(ps.stepId, "MISSING_TEAM_ID", "list_channels requires 'team_id'")
        val result = client!!.listChannels(teamId)
        val channels = (result["value"] as? JsonArray) ?: JsonArray(emptyList())
        return ExecutionResult.success(
            output = StepOutput.json(
                ps.stepId,
                mapOf(
                    "action" to JsonPrimitive("list_channels"),
                    "team_id" to JsonPrimitive(teamId),
                    "count" to JsonPrimitive(channels.size),
                    "channels" to channels
                ),
                Duration.between(startedAt, Instant.now()).toMillis()
            ),
            meta = ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
        )
    }

    /**
     * Returns the profile response as-is under "raw".
     */
    private fun getMe(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val result = client!!.getMe()
        return successPlain(ps, startedAt, "get_me", mapOf("raw" to result))
    }

    /**
     * Builds the output for the send actions and get_me. "action" and "status" are put in first,
     * so a key in extra with the same name would overwrite them.
     */
    private fun successPlain(
        ps: ExecutionStep.PluginStep, startedAt: Instant, action: String, extra: Map<String, JsonElement>
    ): ExecutionResult {
        val data = mutableMapOf<String, JsonElement>(
            "action" to JsonPrimitive(action),
            "status" to JsonPrimitive("ok")
        )
        data.putAll(extra)
        // The output duration and the meta end time each call Instant.now() separately, so the two
        // can differ slightly.
        return ExecutionResult.success(
            output = StepOutput.json(ps.stepId, data, Duration.between(startedAt, Instant.now()).toMillis()),
            meta = ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
        )
    }

    /**
     * Unlike the MISSING_ACCESS_TOKEN failure in execute, this path builds its result through
     * ExecutionResult.contractViolation and passes only the step id, no meta.
     */
    private fun contractViolation(stepId: String, code: String, message: String): ExecutionResult =
        ExecutionResult.contractViolation(stepId, code, message)

    /**
     * Cancellation is never supported: every request always reports false and nothing is
     * interrupted.
     */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = false
}
