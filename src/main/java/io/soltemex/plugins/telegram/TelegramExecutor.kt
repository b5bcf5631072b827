/*
 * Turns plugin steps aimed at "telegram" into Telegram Bot API calls and wraps each reply as an
 * ExecutionResult. execute resolves a client first, then sends the step to one action method by
 * its action name. Each action method reads and checks its own params, builds a JSON body and
 * calls the client. Its result goes through successPlain, or is built directly in the case of
 * get_updates. Missing params return contract violations, and exceptions thrown by the client are
 * turned into failure results in execute.
 */
package io.soltemex.plugins.telegram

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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * TelegramExecutor — Bot API 5개 액션 디스패처.
 *
 * 액션:
 *  - send_message: chat_id, text, parse_mode?, disable_notification?
 *  - send_photo:   chat_id, photo (URL or file_id), caption?
 *  - send_document: chat_id, document (URL or file_id), caption?
 *  - get_me:       no params
 *  - get_updates:  offset?, limit?
 *
 * Config 우선순위: step.params.botToken > config.env SOLTEMEX_PLUGIN_TELEGRAM_BOT_TOKEN > 시스템 env SOLTEMEX_PLUGIN_TELEGRAM_BOT_TOKEN
 */
class TelegramExecutor(config: PluginConfig) : Executor {

    /**
     * Read once, at construction, so later changes to either environment source are not seen by
     * this instance.
     */
    private val token: String? =
        config.env["SOLTEMEX_PLUGIN_TELEGRAM_BOT_TOKEN"]
            ?: System.getenv("SOLTEMEX_PLUGIN_TELEGRAM_BOT_TOKEN")

    /**
     * Null when no token was found; execute then fails with MISSING_BOT_TOKEN unless the step
     * itself supplies a botToken.
     */
    private val client: TelegramClient? = token?.let { TelegramClient(it) }

    private fun clientFor(ps: ExecutionStep.PluginStep): TelegramClient? {
        // A blank override counts as absent, so "botToken" = "  " falls back to the shared client.
        val overrideToken = ps.params["botToken"]?.takeIf { it.isNotBlank() }
        // A fresh client is built on every call with an override, including the repeat calls made
        // inside the action methods.
        if (overrideToken != null) return TelegramClient(overrideToken)
        return client
    }

    /**
     * execute assumes this returned true, because it casts the step without checking.
     */
    override fun canHandle(step: ExecutionStep): Boolean =
        step is ExecutionStep.PluginStep && step.pluginId == "telegram"

    override suspend fun execute(step: ExecutionStep, context: ExecutionContext): ExecutionResult {
        // This cast sits outside the try block, so a step that is not a PluginStep throws here
        // instead of producing a failure result.
        val ps = step as ExecutionStep.PluginStep
        val startedAt = Instant.now()

        // Resolved here only to fail early; each action resolves it again from the same params,
        // which is why their `!!` cannot see null after this check.
        val cl = clientFor(ps)
        if (cl == null) {
            return ExecutionResult.failure(
                ExecutionError.contractViolation(
                    "MISSING_BOT_TOKEN",
                    "Telegram bot token not configured. Set SOLTEMEX_PLUGIN_TELEGRAM_BOT_TOKEN env var."
                ),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }

        // The catch clauses are ordered from specific to general, so API errors and bad arguments
        // keep their own codes before the catch-all.
        return try {
            when (ps.action) {
                "send_message"  -> sendMessage(ps, startedAt)
                "send_photo"    -> sendPhoto(ps, startedAt)
                "send_document" -> sendDocument(ps, startedAt)
                "get_me"        -> getMe(ps, startedAt)
                "get_updates"   -> getUpdates(ps, startedAt)
                else -> contractViolation(
                    ps.stepId, "UNKNOWN_ACTION",
                    "Unknown telegram action: ${ps.action}. " +
                    "Valid: send_message, send_photo, send_document, get_me, get_updates"
                )
            }
        } catch (e: TelegramApiException) {
            // Only the first 300 characters of the response body go into the message, which keeps
            // large error pages out of the result.
            ExecutionResult.failure(
                ExecutionError.ioError(
                    "TELEGRAM_API_ERROR",
                    "Telegram API ${e.code}: ${e.responseBody.take(300)}"
                ),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } catch (e: IllegalArgumentException) {
            // A null exception message becomes an empty string.
            ExecutionResult.failure(
                ExecutionError.contractViolation("INVALID_PARAM", e.message ?: ""),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        } catch (e: Exception) {
            ExecutionResult.failure(
                ExecutionError.ioError("TELEGRAM_ERROR", "Telegram error: ${e.message}"),
                ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
            )
        }
    }

    private fun sendMessage(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // "chat_id" wins over "chatId", and blank values are skipped. For example, chat_id="" with
        // chatId="42" sends to "42".
        val chatId = ps.params["chat_id"]?.takeIf { it.isNotBlank() }
            ?: ps.params["chatId"]?.takeIf { it.isNotBlank() }
            ?: return contractViolation(ps.stepId, "MISSING_CHAT_ID", "send_message requires 'chat_id'")
        // Only null is rejected, so an empty text is passed on to the API as is.
        val text = ps.params["text"] ?: return contractViolation(ps.stepId, "MISSING_TEXT", "send_message requires 'text'")
        val parseMode = ps.params["parse_mode"]
        // Only the exact strings "true" and "false" parse. "TRUE" or "yes" give null, and the
        // field is left out of the body.
        val disableNotification = ps.params["disable_notification"]?.toBooleanStrictOrNull()

        val body = buildJsonObject {
            put("chat_id", chatId)
            put("text", text)
            if (parseMode != null) put("parse_mode", parseMode)
            if (disableNotification != null) put("disable_notification", disableNotification)
        }
        val cl = clientFor(ps)!!
        val result = cl.call("sendMessage", body)
        // Unlike the other actions, send_message echoes chat_id beside the raw reply.
        return successPlain(ps, startedAt, "send_message", mapOf(
            "chat_id" to JsonPrimitive(chatId),
            "raw" to result
        ))
    }

    private fun sendPhoto(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val chatId = ps.params["chat_id"]?.takeIf { it.isNotBlank() }
            ?: ps.params["chatId"]?.takeIf { it.isNotBlank() }
            ?: return contractViolation(ps.stepId, "MISSING_CHAT_ID", "send_photo requires 'chat_id'")
        val photo = ps.params["photo"] ?: return contractViolation(
            ps.stepId, "MISSING_PHOTO", "send_photo requires 'photo' (URL or file_id)"
        )
        val caption = ps.params["caption"]

        val body = buildJsonObject {
            put("chat_id", chatId)
            put("photo", photo)
            // A null caption is omitted, but an empty caption is sent as given.
            if (caption != null) put("caption", caption)
        }
        val cl = clientFor(ps)!!
        val result = cl.call("sendPhoto", body)
        return successPlain(ps, startedAt, "send_photo", mapOf("raw" to result))
    }

    private fun sendDocument(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val chatId = ps.params["chat_id"]?.takeIf { it.isNotBlank() }
            ?: ps.params["chatId"]?.takeIf { it.isNotBlank() }
            ?: return contractViolation(ps.stepId, "MISSING_CHAT_ID", "send_document requires 'chat_id'")
        val document = ps.params["document"] ?: return contractViolation(
            ps.stepId, "MISSING_DOCUMENT", "send_document requires 'document' (URL or file_id)"
        )
        val caption = ps.params["caption"]

        val body = buildJsonObject {
            put("chat_id", chatId)
            put("document", document)
            if (caption != null) put("caption", caption)
        }
        val cl = clientFor(ps)!!
        val result = cl.call("sendDocument", body)
        return successPlain(ps, startedAt, "send_document", mapOf("raw" to result))
    }

    private fun getMe(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        val cl = clientFor(ps)!!
        // A GET with no body, since getMe takes no parameters.
        val result = cl.callGet("getMe")
        return successPlain(ps, startedAt, "get_me", mapOf("raw" to result))
    }

    private fun getUpdates(ps: ExecutionStep.PluginStep, startedAt: Instant): ExecutionResult {
        // A non-numeric offset is dropped silently instead of being rejected.
        val offset = ps.params["offset"]?.toIntOrNull()
        // Missing or non-numeric limits both become 100; for example, limit="abc" sends 100.
        val limit = ps.params["limit"]?.toIntOrNull() ?: 100

        val body = buildJsonObject {
            if (offset != null) put("offset", offset)
            put("limit", limit)
        }
        val cl = clientFor(ps)!!
        val result = cl.call("getUpdates", body)
        // If "result" is missing or is not an array, the output reports count 0 with an empty
        // updates list.
        val updatesArr = result["result"] as? JsonArray
            ?: JsonArray(emptyList())

        // No "status" field is added here, unlike the outputs built by successPlain.
        val output = StepOutput.json(ps.stepId, mapOf(
            "action" to JsonPrimitive("get_updates"),
            "count" to JsonPrimitive(updatesArr.size),
            "updates" to updatesArr
        ), Duration.between(startedAt, Instant.now()).toMillis())

        return ExecutionResult.success(
            output,
            ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
        )
    }

    private fun successPlain(
        ps: ExecutionStep.PluginStep,
        startedAt: Instant,
        action: String,
        extra: Map<String, JsonElement>
    ): ExecutionResult {
        // extra is applied last, so a key such as "status" in extra would replace the default
        // "ok".
        val output = StepOutput.json(ps.stepId, mutableMapOf<String, JsonElement>(
            "action" to JsonPrimitive(action),
            "status" to JsonPrimitive("ok")
        ).apply { putAll(extra) }, Duration.between(startedAt, Instant.now()).toMillis())
        // The meta end time is taken after the duration, so it can be slightly later than
        // startedAt plus the reported milliseconds.
        return ExecutionResult.success(
            output,
            ExecutionMeta.of(ps.stepId, startedAt, Instant.now())
        )
    }

    private fun contractViolation(stepId: String, code: String, message: String): ExecutionResult {
        return ExecutionResult.contractViolation(stepId, code, message)
    }

    /**
     * Every cancel request reports false; a running call is not interrupted.
     */
    override suspend fun cancel(executionId: String, reason: CancelReason): Boolean = false
}
