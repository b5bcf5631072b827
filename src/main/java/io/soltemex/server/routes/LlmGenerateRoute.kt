/*
 * Serves the generate route and holds the small JSON helpers the P-Line LLM routes share. create
 * checks the exec token and a non-blank instruction and appends any input to it. It then calls the
 * session's LLM with the body's model, token cap and system prompt, and answers with the output
 * and usage. Errors are lineError objects sent through respondJson.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProviderException
import io.soltemex.execution.impl.LlmRequest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * POST /system/llm-generate — a script's (P-Line SDK) text generation on the session's LLM.
 *
 * Body: `{instruction, input?, system?, model?, maxTokens?}`; `input` may be text or any JSON.
 * Answer: `{output, model, latencyMs, tokens}`, which the SDK prints as `[PLINE_LLM_GENERATE]`.
 */
object LlmGenerateRoute {

    suspend fun create(call: ApplicationCall) {
        val claims = ExecTokenAuthenticator.authenticate(call)
            ?: return call.respondJson(HttpStatusCode.Unauthorized, lineError("invalid exec token"))
        val json = parseBody(call) ?: return call.respondJson(HttpStatusCode.BadRequest, lineError("invalid JSON body"))
        val instruction = json.text("instruction")
            ?: return call.respondJson(HttpStatusCode.BadRequest, lineError("instruction required"))
        val llm = resolveLlm(claims)
            ?: return call.respondJson(HttpStatusCode.ServiceUnavailable, lineError("no LLM configured"))

        // Plain text input is appended as is, anything else as its JSON text.
        val input = json["input"]?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }
        // E.g. instruction "Summarize" with input {"a":1} gives the prompt "Summarize", a blank
        // line, then {"a":1}. A blank input string leaves the instruction alone.
        val prompt = if (input.isNullOrBlank()) instruction else "$instruction\n\n$input"
        val model = json.text("model") ?: llm.model
        val started = System.currentTimeMillis()
        val response = try {
            // maxTokens is read through text(), so both 500 and "500" work. A missing or
            // non-numeric value gives 4000.
            llm.provider.call(LlmRequest(
                action = LlmAction.COMPLETE,
                prompt = prompt,
                model = model,
                maxTokens = json.text("maxTokens")?.toIntOrNull() ?: 4000,
                systemPrompt = json.text("system"),
                perfTag = "pline-generate",
            ))
        } catch (e: LlmProviderException) {
            // Same mapping as the decide route: provider failures become a 502 with message and
            // code.
            return call.respondJson(HttpStatusCode.BadGateway, lineError(e.message, e.code))
        }
        call.respondJson(HttpStatusCode.OK, buildJsonObject {
            put("output", response.content)
            put("model", response.usage.model ?: model)
            put("latencyMs", System.currentTimeMillis() - started)
            put("tokens", response.usage.totalTokens)
        })
    }
}

/** The request body as a JSON object, or null when it is not one. */
internal suspend fun parseBody(call: ApplicationCall): JsonObject? =
    runCatching { Json.parseToJsonElement(call.receiveText()).jsonObject }.getOrNull()

/**
 * Only primitives with non-blank content count, so numbers and booleans come back as their text.
 * Objects, arrays, JSON null and blank strings give null.
 */
internal fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

/**
 * E.g. lineError("instruction required") gives {"error":"instruction required"}. The "code" key is
 * added only when a code is passed.
 */
internal fun lineError(message: String, code: String? = null): JsonObject = buildJsonObject {
    put("error", message)
    code?.let { put("code", it) }
}

/**
 * Sends the object's serialized text as application/json with the given status.
 */
internal suspend fun ApplicationCall.respondJson(status: HttpStatusCode, body: JsonObject) =
    respondText(body.toString(), ContentType.Application.Json, status)
