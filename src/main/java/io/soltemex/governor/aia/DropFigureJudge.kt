/*
 * Asks the model, under one semaphore permit, about one sentence and its unsourced figures, and
 * returns both with the parsed JSON reply.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

/** One semaphore-gated figure-drop judgment; a failed call yields an empty reply. */
internal suspend fun dropFigureJudge(
    sentence: SectionRunner.Sentence,
    floating: List<String>,
    semaphore: Semaphore,
    askModel: suspend (String, String, Int, String) -> String,
    systemPrompt: String,
): Triple<SectionRunner.Sentence, List<String>, JsonObject> {
    val reply: String = try {
        semaphore.acquire()
        try {
            askModel(
                systemPrompt,
                "Figures without any source: ${floating.joinToString(", ")}\nSentence: ${sentence.text}",
                800,
                "AIA_NUM_DROP",
            )
        } finally {
            // Release sits in finally so a failing call still frees its permit.
            semaphore.release()
        }
    } catch (_: Throwable) {
        ""
    }
    // A null parse result becomes an empty JsonObject, so callers always get an object.
    return Triple(sentence, floating, SectionRunner.parseJsonObject(reply) ?: JsonObject(emptyMap()))
}
