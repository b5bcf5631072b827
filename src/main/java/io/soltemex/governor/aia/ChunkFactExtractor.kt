/*
 * Extracts numeric facts from one labelled text by cutting it into fixed-size chunks, sending each
 * chunk to the model call, and keeping only facts whose numbers can be found in the source text.
 * Chunks are processed in turn, but each call holds a permit of the shared semaphore, so
 * extractors running side by side are throttled together. The result is paired with the label so
 * the caller can key it.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal class ChunkFactExtractor(
    private val text: String,
    private val languagePrefix: String,
    private val label: String,
    private val limiter: Semaphore,
    private val llmCall: suspend (String, String, Int, String) -> String,
    private val provider: String,
) {
    suspend fun runSuspend(scope: CoroutineScope): Pair<String, List<Fact>> {
        // chunked(1500) cuts by character count, not sentence, so a 3200-character text gives
        // chunks of 1500, 1500 and 200, and a number straddling a cut is split across two calls.
        val chunks = text.chunked(1500)
        val raw =
            mutableListOf<JsonObject>()
        val lang =
            if (languagePrefix.isBlank()) {
                ""
            } else {
                "Report language: " +
                    languagePrefix +
                    " — write entity, metric and period in this language.\n\n"
            }
        chunks.forEach { chunk ->
            val resp =
                try {
                    // The permit is released in finally, so a call that throws still returns it to
                    // the shared limiter.
                    limiter.acquire()
                    try {
                        llmCall(
                            provider,
                            lang +
                                chunk,
                            4000,
                            "AIA_G_FIGURES",
                        )
                    } finally {
                        limiter.release()
                    }
                } catch (_: Throwable) {
                    ""
                }
            // A failed call becomes an empty response, so that chunk adds no facts while later
            // chunks still run; only JSON objects inside a "facts" array are collected.
            val obj =
                NumericClaimAuditor
                    .parseJsonObject(
                        resp,
                    )
            (obj?.get("facts") as? JsonArray)?.forEach { el ->
                if (
                    el is
                    JsonObject
                ) {
                    raw.add(
                        el,
                    )
                }
            }
        }
        val flat =
            NumericClaimAuditor
                .stripSpaces(
                    text,
                )
        // The comma-free copy lets a text number such as 1,250 be searched as 1250.
        val noComma = flat.replace(",", "")
        // A fact is kept when all its numbers appear in its quote, or near its entity in the source text.
        val accepted =
            raw.filter { o ->
                if (NumericClaimAuditor.getJsonString(o, "kind") ==
                    "derived"
                ) {
                    // Facts marked derived are never kept, whatever their numbers.
                    return@filter false
                }
                val vNums =
                    NumericClaimAuditor
                        .getNumberRegex()
                        .findAll(
                            NumericClaimAuditor.getJsonString(
                                o,
                                "value",
                            ),
                        ).map { it.value.cleanMatchText() }
                        .toList()
                // A value containing no number is rejected outright.
                if (vNums.isEmpty()) return@filter false
                val quote =
                    NumericClaimAuditor.stripSpaces(
                        NumericClaimAuditor.getJsonString(o, "quote"),
                    )
                // The whole space-stripped quote must occur in the stripped source, and every
                // value number must occur in the quote once commas are removed; failing this falls
                // through to the entity test instead of rejecting.
                if (quote.isNotEmpty() &&
                    flat.contains(quote)
                ) {
                    val qNoComma = quote.replace(",", "")
                    if (vNums.all { qNoComma.contains(it) }) {
                        return@filter true
                    }
                }
                // Only the first four characters of each entity name are compared, so either
                // name's prefix is enough to match.
                val ent =
                    NumericClaimAuditor
                        .stripSpaces(
                            NumericClaimAuditor.getJsonString(
                                o,
                                "entity",
                            ),
                        ).take(4)
                val entEn =
                    NumericClaimAuditor
                        .stripSpaces(
                            NumericClaimAuditor.getJsonString(
                                o,
                                "entity_in_source",
                            ),
                        ).take(4)
                if (ent.isNotEmpty() || entEn.isNotEmpty()) {
                    vNums.all { vn ->
                        val rx =
                            Regex(
                                Regex.escape(
                                    vn,
                                ),
                            )
                        // Each occurrence of the number is tried, and it passes if any one has an
                        // entity prefix within 120 characters on either side; a match at index 50
                        // gives a window starting at max(0, -70) = 0.
                        rx.findAll(
                            noComma,
                        ).any { m ->
                            val s =
                                maxOf(
                                    0,
                                    m.range.first - 120,
                                )
                            val e = minOf(noComma.length, m.range.last + 120)
                            val near = noComma.substring(s, e)
                            (ent.isNotEmpty() && near.contains(ent)) || (entEn.isNotEmpty() && near.contains(entEn))
                        }
                    }
                } else {
                    false
                }
            }.map {
                // The quote is cut to 160 characters, and the source is this extractor's label.
                Fact(
                    entity = NumericClaimAuditor.getJsonString(it, "entity"),
                    metric = NumericClaimAuditor.getJsonString(it, "metric"),
                    period = NumericClaimAuditor.getJsonString(it, "period"),
                    value = NumericClaimAuditor.getJsonString(it, "value"),
                    status = NumericClaimAuditor.getJsonString(it, "status"),
                    quote = NumericClaimAuditor.getJsonString(it, "quote").take(160),
                    source = label,
                )
            }
        return Pair(label, accepted)
    }
}
