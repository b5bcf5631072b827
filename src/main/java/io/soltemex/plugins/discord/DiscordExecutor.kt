/*
 * Runs `plugin.discord` steps by checking that a bot token is available, dispatching on the step's
 * action name to one handler per action, and turning each Discord client response into a JSON step
 * output. The token comes first from the plugin config env and otherwise from the process
 * environment, and a single client is built from it once. A per-step `botToken` param can replace
 * that client for one step. `execute` checks for a usable client before dispatching, which is why
 * every handler can call `clientFor(ps)!!`. Client exceptions are caught in `execute` and returned
 * as failure results rather than rethrown.
 */
package io.soltemex.plugins.discord

import io.soltemex.execution.CancelReason
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionError
import io.soltemex.execution.ExecutionMeta
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.execution.Executor
import io.soltemex.execution.StepOutput
import io.soltemex.plugin.PluginConfig

import java.time.Instant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Discord Executor — `plugin.discord` step 처리.
 *
 * ## 지원 action
 *
 * | action          | 설명 |
 * |-----------------|------|
 * | `send_message`  | 채널에 메시지 발송. `channel_id` + `content` 필요 (또는 `text` 별칭). |
 * | `list_guilds`   | 봇이 참여한 guild (서버) 목록 |
 * | `list_channels` | guild 의 채널 목록. `guild_id` 필요 (또는 자동 — bot 이 1개 guild 면). |
 * | `get_channel`   | 특정 채널 세부 조회 |
 *
 * ## Step params 예시
 *
 * ```json
 * {
 *   "pluginId": "discord",
 *   "action": "send_message",
 *   "params": {
 *     "channel_id": "<channel_id>",
 *     "content": "🎉 배포 완료!"
 *   }
 * }
 * ```
 *
 * ```json
 * { "action": "list_channels", "params": { "guild_id": "<guild_id>" } }
 * ```
 *
 * ## 설정
 *
 * `SOLTEMEX_PLUGIN_DISCORD_BOT_TOKEN` 환경변수 (= Bot User Token).
 * 미설정 시 step 실행은 `MISSING_BOT_TOKEN` contract violation 으로 실패.
 */
class DiscordExecutor(config: PluginConfig) : Executor {

    /** env var 또는 plugin config.env 에서 가져온 토큰 (있으면 client 사전 빌드). 없어도 OK. */
    private val token: String? = config.env["SOLTEMEX_PLUGIN_DISCORD_BOT_TOKEN"]
        ?: System.getenv("SOLTEMEX_PLUGIN_DISCORD_BOT_TOKEN")

    /**
     * Null when no token was found; each step that supplies its own `botToken` gets a fresh client
     * instead of this one.
     */
    private val client = token?.let { DiscordClient(botToken = it) }

    /** step params `botToken` override > 사전 빌드된 client > MISSING_BOT_TOKEN. */
    private fun clientFor(ps: ExecutionStep.PluginStep): DiscordClient? =
        ps.params["botToken"]?.takeIf { it.isNotBlank() }?.let { DiscordClient(it) } ?: client

    /**
     * Only plugin steps whose `pluginId` is exactly "discord" are claimed.
     */
    override fun canHandle(step: ExecutionStep): Boolean =
        step is ExecutionStep.PluginStep && step.pluginId == "discord"

    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        // This cast depends on the caller having checked `canHandle` first, and it sits outside
        // the try, so any other step type throws a ClassCastException here instead of returning a
        // failure result.
        val ps = step as ExecutionStep.PluginStep
        val startedAt = Instant.now()

        // Checking this before dispatch means the handlers' `!!` cannot fail, because `clientFor`
        // gives the same answer for the same step and executor.
        if (clientFor(ps) == null) {
            return ExecutionResult.failure(
                ExecutionError.contractViolation(
                    code = "MISSING_BOT_TOKEN",
                    message = "Discord bot token not configured. Set SOLTEMEX_PLUGIN_DISCORD_BOT_TOKEN env var.",
                ),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now()),
            )
        }

        // Missing-param and unknown-action cases come back as contract-violation results, while
        // anything the client throws becomes an I/O error below.
        return try {
            when (ps.action) {
                "send_message" -> sendMessage(ps, startedAt)
                "list_guilds" -> listGuilds(ps, startedAt)
                "list_channels" -> listChannels(ps, startedAt)
                "get_channel" -> getChannel(ps, startedAt)
                else -> contractViolation(
                    ps.stepId,
                    "UNKNOWN_ACTION",
                    "Unknown discord action: ${ps.action}. Valid: send_message, list_guilds, list_channels, get_channel",
                )
            }
        } catch (e: DiscordApiException) {
            // Only the first 300 characters of the response body are kept, so a large error page
            // still fits in the error message.
            ExecutionResult.failure(
                ExecutionError.ioError(
                    "DISCORD_API_ERROR",
                    "Discord API ${e.code}: ${e.responseBody.take(300)}",
                ),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now()),
            )
        } catch (e: Exception) {
            // This catches every other exception, including JSON or network failures, under a
            // generic `DISCORD_ERROR` code.
            ExecutionResult.failure(
                ExecutionError.ioError("DISCORD_ERROR", "Discord error: ${e.message}"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now()),
            )
        }
    }

    /**
     * Cancellation is never supported, and this always answers false.
     */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = false

    // ── Actions ──

    private fun sendMessage(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // Only presence is checked here, so an empty `channel_id` is passed on to the client
        // unchanged.
        val channelId = ps.params["channel_id"]
            ?: return contractViolation(ps.stepId, "MISSING_CHANNEL_ID", "send_message requires 'channel_id'")
        // `content` wins over its alias `text`; with content="a" and text="b", "a" is sent.
        val content = ps.params["content"] ?: ps.params["text"]
            ?: return contractViolation(ps.stepId, "MISSING_CONTENT", "send_message requires 'content' (또는 'text')")
        val ttsStr = ps.params["tts"]

        val body = buildJsonObject {
            put("content", content)
            // `tts` is included only for the exact strings "true" or "false"; values like "TRUE"
            // or "yes" leave the field out of the body.
            ttsStr?.toBooleanStrictOrNull()?.let { put("tts", it) }
        }
        // Discord's raw response is passed through under "raw", next to the channel id.
        val result = clientFor(ps)!!.postChannelMessage(channelId, body)
        return successPlain(
            ps,
            startedAt,
            action = "send_message",
            extra = mapOf("channel_id" to JsonPrimitive(channelId), "raw" to result),
        )
    }

    private fun listGuilds(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val result = clientFor(ps)!!.listGuilds()
        // A missing or non-array `guilds` field gives an empty list, so `count` is 0 instead of a
        // failure.
        val guilds = (result["guilds"] as? JsonArray) ?: JsonArray(emptyList())
        return ExecutionResult.success(
            StepOutput.json(
                ps.stepId,
                mapOf(
                    "action" to JsonPrimitive("list_guilds"),
                    "count" to JsonPrimitive(guilds.size),
                    "guilds" to guilds,
                ),
                durationMs = java.time.Duration.between(startedAt, Instant.now()).toMillis(),
            ),
            ExecutionMeta.of(ps.stepId, startedAt, Instant.now()),
        )
    }

    private fun listChannels(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // A non-blank `guild_id` is used as given; otherwise an extra guild lookup is made, and
        // its id is used only when the list has exactly one entry. With zero or several guilds, or
        // an entry without a primitive `id`, the step fails with `MISSING_GUILD_ID`.
        val guildId = ps.params["guild_id"]?.takeIf { it.isNotBlank() }
            ?: run {
                // 자동 — bot 이 1개 guild 만 가진 경우 그 guild 사용.
                val guilds = clientFor(ps)!!.listGuilds()["guilds"] as? JsonArray
                (guilds?.singleOrNull() as? JsonObject)?.get("id")
                    ?.let { (it as? JsonPrimitive)?.content }
            }
            ?: return contractViolation(
                ps.stepId,
                "MISSING_GUILD_ID",
                "list_channels requires 'guild_id' (the bot is in several servers — use list_guilds)",
            )
        // `guildId` here is either the caller's value or the single resolved guild, and it is
        // echoed back in the output.
        val result = clientFor(ps)!!.listGuildChannels(guildId)
        // As with guilds, a missing `channels` array gives an empty list and a count of 0.
        val channels = (result["channels"] as? JsonArray) ?: JsonArray(emptyList())
        return ExecutionResult.success(
            StepOutput.json(
                ps.stepId,
                mapOf(
                    "action" to JsonPrimitive("list_channels"),
                    "guild_id" to JsonPrimitive(guildId),
                    "count" to JsonPrimitive(channels.size),
                    "channels" to channels,
                ),
                durationMs = java.time.Duration.between(startedAt, Instant.now()).toMillis(),
            ),
            ExecutionMeta.of(ps.stepId, startedAt, Instant.now()),
        )
    }

    private fun getChannel(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val channelId = ps.params["channel_id"]
            ?: return contractViolation(ps.stepId, "MISSING_CHANNEL_ID", "get_channel requires 'channel_id'")
        val result = clientFor(ps)!!.getChannel(channelId)
        return successPlain(
            ps,
            startedAt,
            action = "get_channel",
            extra = mapOf("raw" to result),
        )
    }

    // ── Helpers ──

    private fun successPlain(
        ps: ExecutionStep.PluginStep,
        startedAt: Instant,
        action: String,
        extra: Map<String, kotlinx.serialization.json.JsonElement>,
    ): ExecutionResult {
        // `action` and `status` are written first, so a key of the same name in `extra` would
        // replace them.
        val data = mutableMapOf<String, kotlinx.serialization.json.JsonElement>(
            "action" to JsonPrimitive(action),
            "status" to JsonPrimitive("ok"),
        )
        data.putAll(extra)
        return ExecutionResult.success(
            StepOutput.json(
                ps.stepId,
                data,
                durationMs = java.time.Duration.between(startedAt, Instant.now()).toMillis(),
            ),
            ExecutionMeta.of(ps.stepId, startedAt, Instant.now()),
        )
    }

    /**
     * This gives the action handlers the same failure shape that `execute` uses for unknown
     * actions.
     */
    private fun contractViolation(stepId: String, code: String, message: String): ExecutionResult =
        ExecutionResult.contractViolation(stepId, code, message)
}
