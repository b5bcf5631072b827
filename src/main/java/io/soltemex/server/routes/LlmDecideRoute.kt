/*
 * Checks the exec token, a non-blank question and at least two non-blank choices. It lists the
 * choices in a prompt to the session's LLM with a 1000-token cap, then picks a choice from the
 * reply. A choice named as a whole word wins over one found only inside another word. Every
 * failure is answered as a lineError JSON object with a fitting status.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmProviderException
import io.soltemex.execution.impl.LlmRequest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * POST /system/llm-decide — a script's (P-Line SDK) choice among given options on the session's LLM.
 *
 * Body: `{question, choices: [..], context?, model?}`. The answer names the choice the reply
 * names first and the rest of the reply as reasoning: `{choice, reasoning, model, latencyMs,
 * tokens}`, which the SDK prints as `[PLINE_LLM_DECIDE]`. A reply naming no choice is a 502.
 */
object LlmDecideRoute {

    suspend fun create(call: ApplicationCall) {
        val claims = ExecTokenAuthenticator.authenticate(call)
            ?: return call.respondJson(HttpStatusCode.Unauthorized, lineError("invalid exec token"))
        val json = parseBody(call) ?: return call.respondJson(HttpStatusCode.BadRequest, lineError("invalid JSON body"))
        val question = json.text("question")
            ?: return call.respondJson(HttpStatusCode.BadRequest, lineError("question required"))
        // Entries without text content are dropped before counting. E.g. ["yes", "", null] leaves
        // one choice, which gives a 400; a number such as 1 counts as "1".
        val choices = (json["choices"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { c -> c.isNotEmpty() } }
        if (choices.size < 2) return call.respondJson(HttpStatusCode.BadRequest, lineError("at least two choices required"))
        // Null from resolveLlm for these claims means no provider is available, answered as 503.
        val llm = resolveLlm(claims)
            ?: return call.respondJson(HttpStatusCode.ServiceUnavailable, lineError("no LLM configured"))

        val prompt = buildString {
            append(question).append("\n\nChoices:\n")
            choices.forEach { append("- ").append(it).append('\n') }
            json.text("context")?.let { append("\nContext:\n").append(it).append('\n') }
            // The first-line instruction is what lets the reasoning below be taken as everything
            // after the first newline.
            append("\nAnswer with exactly one of the choices on the first line, then the reason.")
        }
        val model = json.text("model") ?: llm.model
        val started = System.currentTimeMillis()
        val response = try {
            llm.provider.call(LlmRequest(LlmAction.ANALYZE, prompt, model, 1000, perfTag = "pline-decide"))
        } catch (e: LlmProviderException) {
            // Provider failures become a 502 carrying the provider's message and code.
            return call.respondJson(HttpStatusCode.BadGateway, lineError(e.message, e.code))
        }
        // Fallback example: with choice "cat" and reply "cats win", no whole-word match exists
        // because "s" follows, so the substring match at 0 picks "cat".
        val reply = response.content
        // The choice the reply names first; longer choices win a tie so "yes, later" beats "yes".
        // A choice named as a whole word counts first; only without one does a choice inside a word
        // (a particle attached, as in Korean) count.
        val choice = choices
            .mapNotNull { c -> indexOfWord(reply, c).takeIf { it >= 0 }?.let { c to it } }
            .ifEmpty { choices.mapNotNull { c -> reply.indexOf(c, ignoreCase = true).takeIf { it >= 0 }?.let { c to it } } }
            .minWithOrNull(compareBy<Pair<String, Int>> { it.second }.thenByDescending { it.first.length })
            ?.first
            ?: return call.respondJson(HttpStatusCode.BadGateway, lineError("the LLM reply names none of the choices", "NO_CHOICE"))
        call.respondJson(HttpStatusCode.OK, buildJsonObject {
            put("choice", choice)
            // A reply with no newline gives empty reasoning.
            put("reasoning", reply.substringAfter('\n', "").trim())
            // The provider's reported model wins over the requested or default one.
            put("model", response.usage.model ?: model)
            // Measured from just before the provider call to now, so it includes choice matching.
            put("latencyMs", System.currentTimeMillis() - started)
            put("tokens", response.usage.totalTokens)
        })
    }

    /** First index of [word] in [text] (ignoring case) that is not part of a longer word, or -1. */
    private fun indexOfWord(text: String, word: String): Int {
        // Each miss resumes one character later, so overlapping occurrences are still tried.
        var i = text.indexOf(word, ignoreCase = true)
        while (i >= 0) {
            val end = i + word.length
            // The boundary is checked only if the word starts with a letter or digit. E.g. "-x"
            // inside "a-x" passes here, because its first character is "-".
            val startOk = i == 0 || !word.first().isLetterOrDigit() || !text[i - 1].isLetterOrDigit()
            // Likewise at the end: "yes" in "yes," passes because "," follows, but in "yesterday"
            // it fails because "t" follows.
            val endOk = end == text.length || !word.last().isLetterOrDigit() || !text[end].isLetterOrDigit()
            if (startOk && endOk) return i
            i = text.indexOf(word, i + 1, ignoreCase = true)
        }
        return -1
    }
}
