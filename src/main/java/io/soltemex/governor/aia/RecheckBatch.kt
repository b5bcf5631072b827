package io.soltemex.governor.aia

import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject

/** Rechecks one batch of sentences with the "AIA_NUM_RECHECK" tag. */
internal suspend fun recheckBatch(
    batch: List<SectionRunner.Sentence>,
    semaphore: Semaphore,
    askModel: suspend (String, String, Int, String) -> String,
    systemPrompt: String,
    labelHeader: String,
    contextByLabel: Map<Int, Pair<List<SectionRunner.ChapterRecord>, List<String>>>,
    sources: List<SectionRunner.ChapterRecord>,
    originalInput: List<String>,
    perChapterFacts: List<FactIndex>,
): List<JsonObject> =
    SectionRunner.askModelLimitedTagged(
        semaphore, askModel, systemPrompt, labelHeader,
        contextByLabel, sources, originalInput, perChapterFacts, batch, "AIA_NUM_RECHECK",
    )
