package io.soltemex.governor.aia

import io.soltemex.execution.LlmAction
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.governor.ConversationSession2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Grounds one plan item against the sources it cites: asks the model which of the item's
 * statements are unsupported and which of its sources contradict each other.
 *
 * It writes nothing itself; it returns the fixes and conflicts for the caller to apply,
 * so several of these coroutines can run in parallel.
 */
internal class PlanGroundingCoroutine(
    /** The one plan item this coroutine speaks for; nothing of another section reaches its prompt. */
    private val planItem: JsonObject,
    /** The analysis computed in this conversation. */
    private val analysis: String,
    private val keyFacts: String,
    private val session: ConversationSession2,
    /** Names that no source of this report mentions. */
    private val keys: List<String>,
    /** Limits the concurrent provider calls. */
    private val gate: Semaphore,
    private val owner: AiaDocumentEditor,
    private val sourceRefs: Map<String, SourceRef>,
    private val labels: List<String>,
) {
    /**
     * The item id with its applicable fixes and, separately, the source conflicts the model
     * reported, or null when nothing in this section needs a decision or the call failed.
     */
    internal suspend fun runGrounding(
        scope: CoroutineScope,
    ): Triple<String, List<Triple<String, String, String>>, List<String>>? {
        val plan = owner
        val itemId = plan.toPlainText(planItem["id"]) ?: return null
        // Only the item's sources that this report knows count.
        val matchedKeys = plan.listValues(planItem).filter { it in sourceRefs }
        // Key facts alone do not justify a call; a matched source or the analysis is required.
        if (matchedKeys.isEmpty() && analysis.isBlank()) return null
        // Each statement of the item is shown under its own key (B brief, K key statistic,
        // T table row); fixes are matched back to the item by that key.
        val cited = mutableListOf<Pair<String, String>>()
        plan.toPlainText(planItem["brief"])?.let { cited += "B" to it }
        val statistics = planItem["key_statistics"] as? JsonArray
        statistics?.forEachIndexed { i, t ->
            plan.toPlainText(t)?.let { cited += "K$i" to it }
        }
        val elements = planItem["data_elements"] as? JsonArray
        elements?.forEachIndexed { i, d ->
            val obj = d as? JsonObject ?: return@forEachIndexed
            val data = obj["content"] as? JsonObject ?: return@forEachIndexed
            val rows = data["rows"] as? JsonArray ?: return@forEachIndexed
            rows.forEachIndexed { r, row ->
                val cells = row as? JsonArray ?: return@forEachIndexed
                // The key uses positions in the original arrays. An element without rows still
                // uses up its index, so keys such as "T2.0" point back to the right element.
                cited += "T$i.$r" to cells.joinToString(" | ") { c -> cellText(c) }
            }
        }
        // With no statement to check, the model is never called.
        if (cited.isEmpty()) return null
        val sources = matchedKeys.joinToString("\n") { corpusText(it, sourceRefs) }
        // Figures from the item's sources, the analysis and the verified key facts count as grounded.
        val corpus = "$sources\n$analysis\n$keyFacts"
        val grounds = corpus
        val index = FactIndex.normalize(grounds)
        // The comma-grouped alternative comes first, so "1,234.5" is read as one number rather
        // than as "1" and "234.5".
        val numberRe = Regex("""\d{1,3}(?:,\d{3})+(?:\.\d+)?|\d+(?:\.\d+)?""")
        val known = numberRe.findAll(index).mapNotNull { plan.corpusNumber(it.value) }.toList().distinct()

        // Figures in the text that match none of the grounded numbers; years and bare
        // integers below 10 are not counted.
        fun findUnsourcedNumbers(known: List<Double>, text: String): List<String> =
            Regex("""\d[\d,]*(?:\.\d+)?""").findAll(FactIndex.normalize(text)).mapNotNull { m ->
                val digits = m.value.replace(",", "").trimEnd('.')
                // Commas are removed before parsing, so "1,2" is read as 12.
                val value = digits.toDoubleOrNull() ?: return@mapNotNull null
                when {
                    // Four-digit values from 1900 to 2099 count as years and are never flagged. A
                    // value with a decimal part, such as 2024.5, does not match and is still
                    // checked.
                    Regex("(19|20)\\d\\d").matches(digits) -> null
                    '.' !in digits && value < 10.0 -> null
                    plan.matchesKnown(value, known) -> null
                    else -> m.value
                }
            }.distinct().toList()

        // Keys with no flagged figures are removed, so every entry here holds at least one figure.
        val outOfCorpus = cited.associate { (key, text) -> key to findUnsourcedNumbers(known, text) }
            .filterValues { it.isNotEmpty() }
        // The source block is capped at 20000 characters, and the cut may fall inside a source.
        val sourceBlock = matchedKeys.joinToString("\n\n") { plan.srcLine(it, sourceRefs) }.take(20000)
        val analysisBlock = if (analysis.isBlank()) ""
            else "## Analysis computed in this conversation (authoritative)\n$analysis\n\n"
        val factsBlock = if (keyFacts.isBlank()) ""
            else "## Verified key facts\n$keyFacts\n\n"
        val sectionBlock = cited.joinToString("\n") { (key, text) -> "[$key] $text" }
        val outNote = outOfCorpus["B"]?.let { list ->
            "\n\n## Figures in item B found in none of the sources, the analysis or the verified key facts\n${list.joinToString(", ")}"
        } ?: ""
        // Unsourced names that the item's statements mention.
        val unknownNames = keys.filter { nm -> cited.any { (_, t) -> t.contains(nm) } }
        val nameNote = if (unknownNames.isEmpty()) ""
            else "\n\n## Names in the plan that no source of this report mentions\n" +
                unknownNames.joinToString(", ")
        val prompt = "${analysisBlock}${factsBlock}## Sources for this section\n$sourceBlock" +
            "\n\n## Plan items of section $itemId\n$sectionBlock$outNote$nameNote"
        val raw = try {
            // The permit is released in finally only after it has been acquired, so a failing
            // provider call never holds a permit.
            gate.acquire()
            try {
                plan.getLlmProvider().call(LlmRequest(
                    action = LlmAction.COMPLETE,
                    prompt = prompt,
                    locale = plan.getLocale(),
                    maxTokens = 2000,
                    systemPrompt = PromptTemplates.Defaults.PLAN_GROUND_SYSTEM,
                    tag = "AIA_PLAN_GROUND",
                )).content
            } finally { gate.release() }
        } catch (e: Exception) {
            // A failed call leaves this section unchecked; it is only logged.
            println("[AIA-PLAN] 절 계획 대조 실패($itemId): ${e.message?.take(80)}")
            return null
        }
        // Keeps the items and the raw response for inspection.
        plan.formatSwatch("0-ground-$itemId.txt",
            "## ITEMS\n${cited.joinToString("\n") { (k, t) -> "[$k] $t" }}\n\n## RESPONSE\n$raw")
        // A response that does not parse as a JSON object discards the whole section, including
        // the out-of-grounds drops.
        val result = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
        // Only fixes whose `from` text really occurs in the named item are kept.
        val fixes = (result["fixes"] as? JsonArray)?.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            // Missing fields become empty strings. An empty or one-character `from` is then
            // rejected by the length filter.
            Triple(plan.toPlainText(o["item"]) ?: "",
                plan.toPlainText(o["from"]) ?: "", plan.toPlainText(o["to"]) ?: "")
        }?.filter { (item, from, _) -> from.length >= 2 && cited.any { (k, t) -> k == item && from in t } }.orEmpty()
        // A conflict counts only when at least two of the item's own sources disagree.
        val conflicts = (result["conflicts"] as? JsonArray)?.mapNotNull { e ->
            val o = e as? JsonObject ?: return@mapNotNull null
            val claims = (o["claims"] as? JsonArray)?.mapNotNull { c ->
                val co = c as? JsonObject ?: return@mapNotNull null
                (plan.toPlainText(co["source"]) ?: "") to (plan.toPlainText(co["says"]) ?: "")
            }?.filter { (s, st) -> s in matchedKeys && st.isNotBlank() }.orEmpty()
            // Two claims from the same source do not make a conflict; they must come from at least
            // two distinct sources.
            if (claims.map { it.first }.distinct().size < 2) return@mapNotNull null
            val located = claims.map { (src, says) ->
                Triple(src, says, plan.indexOfLabel(labels, sourceRefs[src]?.published))
            }
            // Claims whose source date has no index in the labels are ignored here. When none has
            // one, no "most recent" note is added.
            val latest = located.filter { it.third != null }.maxByOrNull { it.third!! }
            val listing = located.joinToString("; ") { (src, says, ix) -> plan.conflictLine(src, says, ix, sourceRefs) }
            "- ${plan.toPlainText(o["fact"]) ?: ""}: $listing → state each with its own period, scope and source date; do not merge them or pick one silently" +
                (latest?.let { (src, _, _) -> " (most recent: [$src])" } ?: "")
        }.orEmpty()
        // A deletion that takes a table row or most of an item also drops the whole item.
        val mergeFixes = fixes.filter { (item, from, to) ->
            item != "B" && to.isBlank() && run {
                // When a key repeats, only its first statement is measured.
                val sentence = cited.firstOrNull { (k, _) -> k == item }?.second
                sentence != null && (
                    from.contains(" | ") ||
                    from.length >= sentence.length * 0.8
                )
            }
        }
        // Items other than the brief that carry out-of-grounds figures are dropped;
        // the brief's are only listed in the prompt.
        val actions = outOfCorpus.keys.filter { it != "B" }
            .map { Triple("DROP", it, "") }
        // One item can receive both a text fix and a DROP. The fixes come first, then the drops.
        val applied = fixes + actions + mergeFixes.map { Triple("DROP", it.first, "") }
        if (outOfCorpus.isNotEmpty())
            println("[AIA-PLAN] 절 계획 ${itemId}: 출처 밖 수치 ${outOfCorpus.entries.joinToString(" ") { "[${it.key}]${it.value}" }}")
        // Figures flagged only in B produce no action, so they alone never make this return a
        // result.
        if (applied.isEmpty() && conflicts.isEmpty()) return null
        return Triple(itemId, applied, conflicts)
    }
}
