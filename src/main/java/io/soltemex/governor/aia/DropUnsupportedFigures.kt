/*
 * Runs dropFigureJudge for every sentence-and-figures pair concurrently, each in its own async
 * child, and collects the resulting triples.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

/** Judges figure-dropping for each tainted sentence concurrently. */
internal suspend fun dropUnsupportedFigures(
    pairs: List<Pair<SectionRunner.Sentence, List<String>>>,
    semaphore: Semaphore,
    askModel: suspend (String, String, Int, String) -> String,
    systemPrompt: String,
): List<Triple<SectionRunner.Sentence, List<String>, JsonObject>> = coroutineScope {
    // awaitAll returns results in input order, and model calls are limited by the shared semaphore
    // each judge acquires.
    pairs
        .map { (sentence, floating) ->
            async {
                dropFigureJudge(sentence, floating, semaphore, askModel, systemPrompt)
            }
        }
        .awaitAll()
}
