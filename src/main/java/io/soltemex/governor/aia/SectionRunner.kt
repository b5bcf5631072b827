/*
 * Checks numeric sentences in HTML sections against a table of facts and rewrites wrong phrases in
 * place, using a language-model callback passed in by the caller. Facts come from markdown tables
 * in an analysis text, or from model calls over chunked source text that are kept only when a
 * quote or a nearby entity name backs them in the source. verifyAndFix splits sections into
 * numbered sentences and gives each one its best-scoring facts and computed ranking or change
 * notes. It judges every sentence in two independent passes, asks for fixes for those judged
 * wrong, filters and rejudges each fix, and applies only those rated ok. An optional last step
 * removes percentage or multiple figures that both passes left unsupported and the source cannot
 * back. Sentence ids are list indexes, and every later lookup depends on them.
 */
package io.soltemex.governor.aia

import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import org.jsoup.nodes.Element

/**
 * 본문 속 수치 문장을 값표(팩트)와 대조해 판정하고, 틀린 구절을 HTML 안에서 고친다.
 */
object SectionRunner {

    /**
     * Matches a digit run with optional comma groups and one decimal part, e.g. "1,234.5"; the
     * decimal part needs digits after the dot, so a sentence-ending period is never included.
     */
    private val numberRegex = Regex("""\d[\d,]*(?:\.\d+)?""")
    /**
     * Used with matches(), so only a whole four-digit token from 1900 to 2099 counts as a year;
     * "2023" is left out of number sets, while "2023.5" or "12023" stays in.
     */
    internal val yearRegex = Regex("""(19|20)\d\d""")
    /**
     * Bracketed reference markers such as "[3]", "[1, 4]" or "[2–5]"; they are stripped from
     * sentences and from model-proposed phrases, so reference numbers are never compared as data.
     */
    private val citationRegex = Regex("""\[\d+(?:\s*[,–-]\s*\d+)*]""")

    /**
     * Parser shared by the JSON helpers; each parseToJsonElement call is wrapped in runCatching,
     * so malformed model output becomes null or an empty list instead of an exception.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    /**
     * Character budget for one fact-extraction prompt chunk in extractFacts.
     */
    private const val chunkSize = 1500

    /** 수치 검증 결과와 리포트. */
    data class Result(val sentences: Int, val facts: Int, val wrong: Int, val unsupported: Int, val fixed: Int, val report: String)

    /** 판정 대상이 되는 번호 붙은 문장. */
    data class Sentence(val id: Int, val el: Element, val head: String, val prev: String, val text: String, val sec: String = "")

    /** 구조화 팩트. 팩트 시트 한 줄. */
    data class Fact(val entity: String, val metric: String, val period: String, val value: String, val status: String, val quote: String = "", val ref: String = "") {
        /**
         * Computed once when the fact is built, so relevantFacts can score many sentences against
         * it without parsing the value again.
         */
        val valueKeys: Set<String> = SectionRunner.extractNumbers(value)
        /**
         * Entity with spaces, parentheses and middle dots removed; this is the form compared with
         * sentence text and with the names list.
         */
        val normalizedEntity: String = stripSpaces(entity)

        /**
         * One pipe-separated line used both in prompts and in the report, so changing its layout
         * changes what the model sees.
         */
        fun toSummaryLine(): String =
            "${`entity`} | ${`metric`} | ${`period`} | ${`value`} | ${`status`}"
    }

    /** 팩트에서 계산해 낸 순위·증감 메모와 관련 엔티티. */
    private data class Derived(val ents: Set<String>, val text: String)

    /**
     * Removes whitespace, ASCII and full-width parentheses and the middle dot, e.g. "Foo (Korea)
     * Inc" becomes "FooKoreaInc"; both sides of every entity and quote comparison go through it,
     * so spacing differences do not block a match.
     */
    private fun stripSpaces(s: String): String = Regex("[\\s()\uff08\uff09\u00b7]").replace(s, "")

    /**
     * Drops thousands separators and any trailing period, e.g. "1,200." becomes "1200", so one
     * value written two ways gives one key.
     */
    internal fun normalizeNumber(s: String): String = s.replace(",", "").trimEnd('.')

    /**
     * Number set of a text after unit expansion, with year tokens removed; unlike extractNumbers
     * it adds no hundred-million keys.
     */
    fun numbers(s: String): Set<String> =
        numberRegex.findAll(normalizeUnits(s)).map { normalizeNumber(it.value) }.filter { !yearRegex.matches(it) }.toSet()

    /** "3천500억" 같은 천 단위 표기를 숫자로 풀어 쓴다. */
    fun normalizeUnits(s: String): String {
        // Handles a thousands marker followed by up to three digits and one of the listed unit
        // words, left-padding the digits: "3천500억" becomes "3500억" and "3천5억" becomes "3005억".
        val expanded = Regex("(\\d+)\ucc9c(\\d{1,3})(?=\\s?(\uc5b5|\ub9cc|\uc6d0))")
            .replace(s) { it.groupValues[1] + it.groupValues[2].padStart(3, '0') }
        // A bare thousands marker before a unit then becomes three zeros, so "3천억" becomes
        // "3000억".
        return Regex("(\\d+)\ucc9c(?=\\s?(\uc5b5|\ub9cc))").replace(expanded) { it.groupValues[1] + "000" }
    }

    /** 수치 키 집합. 조·억 단위 금액은 "억:<값>" 키로도 넣는다. */
    fun extractNumbers(s: String): Set<String> {
        // Units are expanded first, so both the plain number keys and the hundred-million keys see
        // digits rather than the thousands marker.
        val text = normalizeUnits(s)
        // Same filtering as numbers(), but mutable so that unit keys can be added.
        val keys = numberRegex.findAll(text).map { normalizeNumber(it.value) }.filter { !yearRegex.matches(it) }.toMutableSet()
        // Each trillion amount, with an optional hundred-million remainder, becomes one key in
        // hundred-million units: "1.5조 2,000억" gives 1.5 × 10000 + 2000 = 17000, stored as
        // "억:17000".
        for (m in Regex("(\\d+(?:\\.\\d+)?)\\s?\uc870(?:\\s?([\\d,]+)\\s?\uc5b5)?").findAll(text)) {
            val trillions = m.groupValues[1].toDoubleOrNull() ?: continue
            val hundredMillions = m.groupValues[2].replace(",", "").toDoubleOrNull() ?: 0.0
            keys.add("\uc5b5:" + Math.round(trillions * 10000 + hundredMillions))
        }
        // The lookbehind skips amounts right after a digit, a dot or the trillion marker, so the
        // remainder of a trillion amount is not keyed twice and a match cannot start mid-number;
        // "3,500억" on its own gives "억:3500".
        for (m in Regex("(?<![\\d.\uc870]\\s?)([\\d,]+(?:\\.\\d+)?)\\s?\uc5b5").findAll(text)) {
            val value = m.groupValues[1].replace(",", "").toDoubleOrNull() ?: continue
            // Rounding gives "3,500.4억" and "3500억" the same key.
            keys.add("\uc5b5:" + Math.round(value))
        }
        return keys
    }

    /**
     * Every year-shaped run in the text, found without word boundaries.
     */
    private fun years(s: String): Set<String> =
        Regex("(19|20)\\d\\d").findAll(s).map { it.value }.toSet()

    /**
     * Raw number tokens with no unit expansion and no year filter; the fix and drop filters
     * compare these, so years count as numbers there.
     */
    private fun numberTokens(s: String): Set<String> =
        numberRegex.findAll(s).map { normalizeNumber(it.value) }.toSet()

    /**
     * Value of the first number token, e.g. 1234.5 for "about 1,234.5 units", or null if the text
     * has no number; rankings and percentage changes are computed from it.
     */
    private fun firstNumber(s: String): Double? {
        val value = numberRegex.find(s)?.value ?: return null
        return normalizeNumber(value).toDoubleOrNull()
    }

    /**
     * Takes the span from the first opening brace to the last closing brace, so prose or code
     * fences around a model's JSON answer do no harm; returns null when there is no such span or
     * it does not parse as an object.
     */
    internal fun parseJsonObject(s: String): JsonObject? {
        val start = s.indexOf('{')
        val end = s.lastIndexOf('}')
        if (start >= 0 && end > start) {
            return runCatching { json.parseToJsonElement(s.substring(start, end + 1)).jsonObject }.getOrNull()
        }
        return null
    }

    private fun parseResults(s: String): List<JsonObject> {
        // When the whole answer parses and holds a results array, only its object entries are
        // returned; any other entries are skipped.
        val results = parseJsonObject(s)?.get("results") as? JsonArray
        if (results != null) {
            return results.mapNotNull { it as? JsonObject }
        }
        // 감싸는 JSON이 깨졌으면 id가 든 객체를 하나씩 건진다.
        return Regex("\\{[^{}]*\"id\"[^{}]*}").findAll(s)
            .mapNotNull { runCatching { json.parseToJsonElement(it.value).jsonObject }.getOrNull() }
            .toList()
    }

    /**
     * Trimmed primitive content of a key; a missing key, JSON null and nested values all give the
     * empty string, which later checks treat as absent.
     */
    private fun field(obj: JsonObject, key: String): String =
        (obj[key] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    /**
     * Builds facts from markdown tables in the analysis and from model-extracted rows over the
     * texts, with table facts first. Texts are packed into chunks, each chunk is sent with the
     * prefix under the concurrency limit, and model rows survive only when the source text
     * supports them.
     */
    suspend fun extractFacts(
        texts: List<String>,
        llm: suspend (String, String, Int, String) -> String,
        system: String,
        concurrency: Int = 12,
        prefix: String = "",
        analysis: String = "",
    ): List<Fact> {
        // Table facts skip the source check below and are always returned.
        val tableFacts = parseMarkdownTables(analysis)
        val chunks = mutableListOf<String>()
        val buffer = StringBuilder()
        // Blank texts are skipped, so all-blank input with no analysis tables returns an empty
        // list without any model call.
        for (text in texts.filter { it.isNotBlank() }) {
            // A text longer than the budget is cut into fixed slices after the buffer is flushed:
            // 3200 characters become 1500, 1500 and 200, and a slice may split a sentence.
            if (text.length > chunkSize) {
                if (buffer.isNotEmpty()) {
                    chunks.add(buffer.toString())
                    buffer.clear()
                }
                var start = 0
                while (start < text.length) {
                    chunks.add(text.substring(start, min(text.length, start + chunkSize)))
                    start += chunkSize
                }
                continue
            }
            // Shorter texts are packed together until the next one would exceed the budget; the
            // two-newline separator is appended after this check, so a chunk can end slightly over
            // the budget.
            if (buffer.length + text.length > chunkSize && buffer.isNotEmpty()) {
                chunks.add(buffer.toString())
                buffer.clear()
            }
            buffer.append(text).append("\n\n")
        }
        if (buffer.isNotEmpty()) {
            chunks.add(buffer.toString())
        }
        if (chunks.isEmpty()) {
            return emptyList()
        }
        // One semaphore per call limits how many model requests run at once; Semaphore rejects a
        // permit count below one.
        val semaphore = Semaphore(concurrency)
        val rows: List<JsonObject> = coroutineScope {
            chunks.map { chunk ->
                async {
                    // A failed call yields an empty response and so no rows for that chunk,
                    // instead of failing the whole extraction.
                    val response = runCatching {
                        semaphore.withPermit { llm(system, prefix + chunk, 5000, "AIA_NUM_FACTS") }
                    }.getOrElse { "" }
                    parseResults(response)
                }
            }.awaitAll().flatten()
        }
        // The whole input with spaces stripped is the source for quote and proximity checks; a
        // copy without commas is used to match normalized values.
        val source = stripSpaces(texts.joinToString("\n"))
        val sourceNoCommas = source.replace(",", "")
        // 인용이 원문에 있거나, 수치 주변 120자 안에 엔티티가 보이는 행만 남긴다.
        val verified = rows.filter { row ->
            if (field(row, "kind") == "derived") return@filter false
            val values = numberRegex.findAll(field(row, "value")).map { normalizeNumber(it.value) }.toList()
            if (values.isEmpty()) return@filter false
            val quote = stripSpaces(field(row, "quote"))
            // A row is accepted when its stripped quote occurs in the source and every value
            // number appears in the quote once commas are removed.
            if (quote.isNotEmpty() && source.contains(quote) && values.all { quote.replace(",", "").contains(it) }) {
                return@filter true
            }
            // Otherwise the first four characters of the entity, or of the entity as written in
            // the source, must appear within about 120 characters of some occurrence of every
            // value number. Occurrences are plain substring matches in the comma-free source.
            val entity = stripSpaces(field(row, "entity")).take(4)
            val entityInSource = stripSpaces(field(row, "entity_in_source")).take(4)
            if (entity.isEmpty() && entityInSource.isEmpty()) return@filter false
            values.all { number ->
                Regex(Regex.escape(number)).findAll(sourceNoCommas).any { m ->
                    val around = sourceNoCommas.substring(
                        max(0, m.range.first - 120),
                        min(sourceNoCommas.length, m.range.last + 120)
                    )
                    (entity.isNotEmpty() && around.contains(entity)) ||
                        (entityInSource.isNotEmpty() && around.contains(entityInSource))
                }
            }
        }
        // Console summary of chunk, row, verified-row and table-fact counts.
        println(
            "[AIA-NUM] \uac12\ud45c: \uc870\uac01 ${chunks.size}\uac1c, \ud589 ${rows.size}\uac1c \uc911 \uadfc\uac70 \ud655\uc778 ${verified.size}\uac1c, \ubd84\uc11d \ud45c ${tableFacts.size}\uce78"
        )
        // Verified rows lose their quote and other extra fields; only the five summary fields are
        // carried into Fact.
        return tableFacts + verified.map {
            Fact(field(it, "entity"), field(it, "metric"), field(it, "period"), field(it, "value"), field(it, "status"))
        }
    }

    /**
     * Per-section variant: one model call per section text, with no chunking, table parsing or
     * source check. Results are keyed by section key, and a repeated key keeps the later result.
     */
    suspend fun extractFactsBySection(
        sections: List<Pair<String, String>>,
        llm: suspend (String, String, Int, String) -> String,
        system: String,
        prefix: String,
        concurrency: Int = 12,
    ): Map<String, List<Fact>> {
        // Bounds concurrent section calls in the same way as extractFacts.
        val semaphore = Semaphore(concurrency)
        return coroutineScope {
            sections.map { (key, text) ->
                async {
                    val response = runCatching {
                        semaphore.withPermit { llm(system, prefix + text, 5000, "AIA_NUM_FACTS") }
                    }.getOrElse { "" }
                    key to parseResults(response).map {
                        Fact(field(it, "entity"), field(it, "metric"), field(it, "period"), field(it, "value"), field(it, "status"))
                    }
                }
            }.awaitAll().toMap()
        }
    }

    /** 마크다운 표의 숫자 칸을 팩트로 읽는다. 첫 칸이 엔티티, 머리줄이 지표다. */
    fun parseMarkdownTables(s: String): List<Fact> {
        if (s.isBlank()) {
            return emptyList()
        }
        val facts = mutableListOf<Fact>()
        val lines = s.lines()
        var i = 0
        while (i < lines.size) {
            val line = lines[i].trim()
            // A table starts at a line beginning with a pipe whose next line is a separator such
            // as "|---|:--|"; rows start at i + 2, which skips the separator.
            if (line.startsWith("|") && i + 1 < lines.size &&
                Regex("^\\|?\\s*:?-{2,}").containsMatchIn(lines[i + 1].trim())
            ) {
                val header = line.trim('|').split('|').map { it.trim() }
                // The caption is the last non-blank line among the three above the header, with
                // leading heading marks, spaces and asterisks removed and cut to 80 characters; it
                // prefixes the metric so that same-named columns from different tables stay apart.
                val caption = lines.subList(max(0, i - 3), i).lastOrNull { it.isNotBlank() }
                    ?.trim()?.trimStart('#', ' ', '*')?.take(80) ?: ""
                var row = i + 2
                while (row < lines.size && lines[row].trim().startsWith("|")) {
                    // Bold markers are removed, so "**120**" is stored as "120".
                    val cells = lines[row].trim().trim('|').split('|').map { it.trim().replace("**", "") }
                    val entity = cells.firstOrNull() ?: ""
                    // Columns beyond the shorter of the row and the header are ignored, so a
                    // ragged row never indexes past the header.
                    val columns = min(cells.size, header.size)
                    // Column 0 is the entity, and each later cell with any digit becomes one fact.
                    // Example: caption "Sales", header "| Co | Revenue |", row "| A | 120 |" gives
                    // entity "A", metric "Sales — Revenue", an empty period, value "120" and
                    // status "actual".
                    for (col in 1 until columns) {
                        val cell = cells[col]
                        if (cell.any { it.isDigit() } && entity.isNotBlank()) {
                            facts.add(
                                Fact(
                                    entity,
                                    (if (caption.isBlank()) "" else "$caption \u2014 ") + header[col],
                                    "",
                                    cell,
                                    "actual"
                                )
                            )
                        }
                    }
                    row++
                }
                // Scanning resumes at the first line after the table's last row.
                i = row
                continue
            }
            i++
        }
        return facts
    }

    /**
     * Turns sections into the numbered sentences that every verdict id refers to: a sentence's id
     * is its index in the returned list. Heading and previous-sentence context are tracked
     * separately for each section.
     */
    fun splitSentences(sections: List<Element>): List<Sentence> {
        val sentences = mutableListOf<Sentence>()
        for (section in sections) {
            // Starts with the section's first h2 or h3, so sentences that come before any heading
            // block still get a heading.
            var heading = section.selectFirst("h2, h3")?.text() ?: ""
            var previous = ""
            // 다른 블록을 품지 않은 가장 안쪽 블록만 쓴다.
            val blocks = section.select("p, li, tr, figcaption, h2, h3, h4").toList().filter { block ->
                block.select("p, li, tr, figcaption").all { it === block }
            }
            for (block in blocks) {
                // Only h2 and h3 reset the context; an h4 falls through and is split like body
                // text.
                if (setOf("h2", "h3").contains(block.tagName())) {
                    heading = block.text()
                    previous = ""
                    continue
                }
                // A table row becomes one sentence with its cells joined by " | ", the form that
                // hasBlankCell and the drop step look for.
                val parts = if (block.tagName() == "tr") {
                    listOf(block.select("td, th").joinToString(" | ") { it.text() })
                } else {
                    // Splits after a period, exclamation mark, question mark or ideographic full
                    // stop when whitespace follows, so "3.5" stays whole.
                    Regex("(?<=[.!?\u3002])\\s+").split(block.text())
                }
                for (part in parts) {
                    val text = Regex("\\s{2,}").replace(citationRegex.replace(part, ""), " ").trim()
                    // A part is kept only if it has at least 8 characters and a digit; a shorter
                    // part is not numbered but still becomes the previous sentence for the next
                    // one.
                    if (text.length >= 8 && text.any { it.isDigit() }) {
                        sentences.add(Sentence(sentences.size, block, heading, previous, text, section.id()))
                    }
                    if (text.isNotBlank()) {
                        previous = text
                    }
                }
            }
        }
        return sentences
    }

    /**
     * Computes notes from the facts alone: a ranking for each metric-and-period group with at
     * least three entities, and a ratio with a point difference for percentage facts seen in two
     * or more periods.
     */
    private fun computeDerived(facts: List<Fact>): List<Derived> {
        val derived = mutableListOf<Derived>()
        val groups = LinkedHashMap<String, LinkedHashMap<String, Pair<Fact, Double>>>()
        // Facts with a vague or unknown period are left out of rankings, so they are not ranked
        // against dated values.
        val vaguePeriod = Regex(
            "implied|unclear|unknown|\ubbf8\uc0c1|\ubd88\uba85|\ucd94\uc815 \uc2dc\uc810",
            RegexOption.IGNORE_CASE
        )
        for (fact in facts) {
            val value = firstNumber(fact.value) ?: continue
            if (vaguePeriod.containsMatchIn(fact.period)) continue
            // Groups by metric and period; within a group the first fact for each entity wins and
            // later duplicates are ignored.
            groups.getOrPut(stripSpaces(fact.metric) + "@" + stripSpaces(fact.period)) { LinkedHashMap() }
                .putIfAbsent(fact.normalizedEntity, fact to value)
        }
        for (byEntity in groups.values) {
            // Example: three entities A, B and C with values 30, 50 and 10 give "1. B 50 > 2. A 30
            // > 3. C 10"; groups with fewer than three entities get no ranking.
            if (byEntity.size >= 3) {
                val ranked = byEntity.values.sortedByDescending { it.second }
                val top = ranked.first().first
                val period = top.period.ifBlank { "same period" }
                derived.add(
                    Derived(
                        byEntity.keys.toSet(),
                        "[computed] ${top.metric} ($period) ranking, largest first (${byEntity.size} entities in the facts): " +
                            ranked.withIndex().joinToString(" > ") { (index, entry) ->
                                "${index + 1}. ${entry.first.entity} ${entry.first.value}"
                            }
                    )
                )
            }
        }
        val percentGroups = LinkedHashMap<Pair<String, String>, MutableList<Fact>>()
        for (fact in facts) {
            // Only values that contain a percent sign and a number are tracked, grouped by entity
            // and metric.
            if (fact.value.contains('%') && firstNumber(fact.value) != null) {
                percentGroups.getOrPut(fact.normalizedEntity to stripSpaces(fact.metric)) { mutableListOf() }.add(fact)
            }
        }
        for ((key, group) in percentGroups) {
            // associateBy keeps the last fact for each period at the position where that period
            // first appeared, so first and last are the earliest-seen and latest-seen periods in
            // fact order, not dates sorted by time.
            val byPeriod = group.associateBy { it.period }.values.toList()
            if (byPeriod.size >= 2) {
                val first = byPeriod.first()
                val last = byPeriod.last()
                val from = firstNumber(first.value) ?: continue
                val to = firstNumber(last.value) ?: continue
                // A zero starting value is skipped to avoid dividing by zero; e.g. 10% followed by
                // 15% gives "1.50x, difference +5.00 percentage points".
                if (from != 0.0) {
                    derived.add(
                        Derived(
                            setOf(key.first),
                            "[computed] ${first.entity} ${first.metric}: ${first.period} ${first.value} \u2192 ${last.period} ${last.value} = " +
                                String.format("%.2f", to / from) + "x, difference " +
                                String.format("%+.2f", to - from) + " percentage points"
                        )
                    )
                }
            }
        }
        return derived
    }

    /** 문장에 걸리는 팩트(최대 8개)와 계산 메모(최대 4개). */
    private fun relevantFacts(
        sentence: Sentence,
        facts: List<Fact>,
        names: List<String>,
        derived: List<Derived>,
    ): Pair<List<Fact>, List<String>> {
        // The context for name matching includes the heading and the previous sentence, so an
        // entity named only in the heading still counts as mentioned.
        val numbers = extractNumbers(sentence.text)
        val sentenceYears = years(sentence.text)
        val context = stripSpaces(sentence.head + sentence.prev + sentence.text)
        val compactText = stripSpaces(sentence.text)
        val mentioned = names.filter { context.contains(it) }.toSet()

        // Scores 2 per shared number key, plus 2 if the entity is in the sentence itself or 1 if
        // it is only mentioned in the context, plus 1 for a shared year when a number or a mention
        // also matches. When the sentence has no non-year numbers, a year in the fact's value adds
        // 2 more. Example: a fact with value "120" and period "2023", whose entity appears in a
        // sentence giving 120 for 2023, scores 2 + 2 + 1 = 5.
        fun score(fact: Fact): Int {
            val numberHits = fact.valueKeys.count { numbers.contains(it) }
            val entityMentioned = mentioned.contains(fact.normalizedEntity)
            // Entity names shorter than two characters never count as appearing in the text.
            val entityInText = fact.normalizedEntity.length >= 2 && compactText.contains(fact.normalizedEntity)
            val yearMatch = sentenceYears.isNotEmpty() &&
                (years(fact.value) + years(fact.period)).any { sentenceYears.contains(it) }
            val score = numberHits * 2 +
                (if (entityInText) 2 else if (entityMentioned) 1 else 0) +
                (if (yearMatch && (numberHits > 0 || entityMentioned)) 1 else 0)
            val yearBonus = if (numbers.isEmpty() && yearMatch) {
                if (years(fact.value).any { sentenceYears.contains(it) }) 2 else 0
            } else {
                0
            }
            return score + yearBonus
        }

        // A fact needs a score of at least 2 and also a number match, a mentioned entity or a
        // year-only match; the top 8 by score are kept, and ties keep input order because the sort
        // is stable.
        val picked = facts.map { it to score(it) }.filter { (fact, score) ->
            score >= 2 && (
                fact.valueKeys.any { numbers.contains(it) } ||
                    mentioned.contains(fact.normalizedEntity) ||
                    (numbers.isEmpty() && years(fact.value).any { sentenceYears.contains(it) })
                )
        }.sortedByDescending { it.second }.take(8).map { it.first }
        // A note is attached when it involves a mentioned entity and either involves two mentioned
        // entities or shares a number with the sentence; at most 4 are kept, those sharing the
        // most numbers first.
        val notes = derived.filter { note ->
            note.ents.any { mentioned.contains(it) } &&
                (note.ents.count { mentioned.contains(it) } >= 2 || extractNumbers(note.text).any { numbers.contains(it) })
        }.sortedByDescending { note -> extractNumbers(note.text).count { numbers.contains(it) } }
            .take(4)
            .map { it.text }
        return picked to notes
    }

    /**
     * Joins the direct text of the element and its descendants, leaving out text held directly by
     * script, style and sup, in collection order; a phrase is checked against this before any
     * edit.
     */
    private fun visibleText(element: Element): String =
        element.select("*").toList()
            .filter { !setOf("script", "style", "sup").contains(it.tagName()) }
            .flatMap { it.textNodes() }
            .distinct()
            .joinToString("") { it.wholeText }

    /** 바꿀 말의 앞뒤 조각이 이미 이웃 글에 붙어 있어 겹치게 되는지 본다. */
    fun duplicatesNeighbor(text: String, from: String, to: String): Boolean {
        val index = text.indexOf(from)
        if (index < 0) {
            return false
        }
        val after = text.substring(index + from.length).trimStart()
        val before = text.substring(0, index).trimEnd()
        val original = from.trim()
        val replacement = to.trim()
        // Tries overlap lengths from min(30, replacement length) down to 4. A suffix of the
        // replacement that already starts the text after the phrase, or a prefix that already ends
        // the text before it, means the edit would repeat words, unless the original phrase had
        // the same suffix or prefix. Example: in "sales rose 20% year on year", replacing "20%"
        // with "20% year on year" finds "year on year" already after the phrase, so the result is
        // true.
        var length = min(replacement.length, 30)
        while (3 < length) {
            val tail = replacement.takeLast(length)
            val head = replacement.take(length)
            if (after.startsWith(tail) && !original.endsWith(tail)) {
                return true
            }
            if (before.endsWith(head) && !original.startsWith(head)) {
                return true
            }
            length--
        }
        return false
    }

    /** 요소의 텍스트 노드에서 구절을 바꾼다. 여러 노드에 걸치면 첫 노드에만 새 구절을 넣는다. */
    fun replaceInElement(element: Element, from: String, to: String): Boolean {
        // Direct text nodes outside script, style and sup, in the same order visibleText uses;
        // distinct guards against collecting a node twice.
        val nodes = element.select("*").toList()
            .filter { !setOf("script", "style", "sup").contains(it.tagName()) }
            .flatMap { it.textNodes() }
            .distinct()
        // Fast path: the first node that holds the whole phrase gets its first occurrence
        // replaced.
        val single = nodes.firstOrNull { it.wholeText.contains(from) }
        if (single != null) {
            single.text(single.wholeText.replaceFirst(from, to))
            return true
        }
        // Otherwise the node texts are joined and each node's start offset is recorded, so a
        // phrase split across inline markup can still be located.
        val joined = StringBuilder()
        val offsets = IntArray(nodes.size)
        nodes.forEachIndexed { index, node ->
            offsets[index] = joined.length
            joined.append(node.wholeText)
        }
        val start = joined.indexOf(from)
        if (start < 0) {
            return false
        }
        val end = start + from.length
        var first = true
        nodes.forEachIndexed { index, node ->
            val nodeStart = offsets[index]
            val nodeEnd = nodeStart + node.wholeText.length
            // Every node that overlaps the match loses its part of it, and only the first one
            // receives the replacement. Example: nodes "1" and "20%" with the phrase "120%" give
            // start 0 and end 4; the first node becomes the replacement and the second becomes
            // empty, while the markup around it stays.
            if (nodeEnd > start && nodeStart < end) {
                val cutStart = max(start, nodeStart) - nodeStart
                val cutEnd = min(end, nodeEnd) - nodeStart
                val whole = node.wholeText
                node.text(whole.substring(0, cutStart) + (if (first) to else "") + whole.substring(cutEnd))
                first = false
            }
        }
        return true
    }

    /**
     * True for row text that contains " | " and has a cell made only of a hyphen, en dash or em
     * dash; such rows get an extra hint in prompts and are listed in the report.
     */
    private fun hasBlankCell(text: String): Boolean =
        text.contains(" | ") && text.split('|').any { setOf("-", "\u2013", "\u2014").contains(it.trim()) }

    suspend fun verifyAndFix(
        sections: List<Element>,
        facts: List<Fact>,
        llm: suspend (String, String, Int, String) -> String,
        judgeSystem: String,
        fixSystem: String,
        language: String,
        analysis: String = "",
        concurrency: Int = 12,
        debug: StringBuilder? = null,
        inSource: ((String, Double) -> Boolean)? = null,
        dropSystem: String = "",
        precomputed: Pair<Map<Int, Pair<String, String>>, Set<Int>>? = null,
        apply: Boolean = true,
    ): Result {
        // From here on, sentence ids are list indexes, and blocks, verdicts, fixes and drops are
        // all keyed on them.
        val sentences = splitSentences(sections)
        // With no sentences or no facts nothing is judged, and the report is empty.
        if (sentences.isEmpty() || facts.isEmpty()) {
            return Result(sentences.size, facts.size, 0, 0, 0, "")
        }
        // Entity names of at least two characters, longest first, used to find which entities a
        // sentence's context mentions.
        val names = facts.map { it.normalizedEntity }.filter { it.length >= 2 }.distinct().sortedByDescending { it.length }
        val derived = computeDerived(facts)
        // Fact selection cached per sentence id; the map is mutable because trial rewrites replace
        // their entries before they are rejudged.
        val blocks = sentences.associate { it.id to relevantFacts(it, facts, names, derived) }.toMutableMap()
        // The analysis text, cut to 9000 characters, goes in front of every judge and fix prompt.
        val prefix = if (analysis.isBlank()) {
            ""
        } else {
            "## Analysis computed earlier in this conversation (authoritative facts for every sentence below)\n" +
                analysis.take(9000) + "\n\n"
        }
        // Any number in the analysis may appear in a proposed fix, even if no picked fact holds
        // it.
        val analysisNumbers = numberTokens(analysis)
        val semaphore = Semaphore(concurrency)

        // Builds one sentence's prompt section; the suffix lets the fix step append the judged
        // problem, and a missing cache entry is computed fresh.
        fun block(sentence: Sentence, suffix: String = ""): String {
            val (picked, notes) = blocks[sentence.id] ?: relevantFacts(sentence, facts, names, derived)
            val factLines = picked.joinToString("\n") { "  - " + it.toSummaryLine() }.ifBlank { "  (no matching facts)" }
            val blankCell = if (hasBlankCell(sentence.text)) {
                "\n  [table] This table row has a cell left as '-'. If the facts give this entity's value for that column, the row is wrong (blank cell)."
            } else {
                ""
            }
            return "### id ${sentence.id}\nHeading: ${sentence.head.take(150)}\nPrevious sentence: ${sentence.prev.take(300)}\nSentence: ${sentence.text}\nFacts:\n" +
                factLines +
                (if (notes.isEmpty()) "" else "\n" + notes.joinToString("\n") { "  $it" }) +
                blankCell + suffix
        }

        // A failed prompt becomes an empty response that parses to no rows, so its ids count as
        // missing and get the retry in judgeAll.
        suspend fun judgeChunk(chunk: List<Sentence>, label: String = "AIA_NUM_JUDGE"): List<JsonObject> {
            val response = runCatching {
                semaphore.withPermit {
                    llm(judgeSystem, prefix + chunk.joinToString("\n\n") { block(it) }, 5000, label)
                }
            }.getOrElse { "" }
            return parseResults(response)
        }

        // Ids may arrive as numbers or as strings; ids outside the sentence range are ignored, and
        // a later row for the same id overwrites an earlier one.
        fun storeVerdicts(verdicts: HashMap<Int, Pair<String, String>>, results: List<JsonObject>) {
            for (row in results) {
                val id = (row["id"] as? JsonPrimitive)?.intOrNull
                    ?: (row["id"] as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull()
                    ?: continue
                if (id >= 0 && id < sentences.size) {
                    verdicts[id] = field(row, "verdict") to field(row, "problem")
                }
            }
        }

        suspend fun judgeAll(targets: List<Sentence>): HashMap<Int, Pair<String, String>> {
            val verdicts = HashMap<Int, Pair<String, String>>()
            // Sentences go in groups of 8, with all groups running at once under the semaphore;
            // ids still missing after this round get exactly one more round.
            val firstRound = coroutineScope { targets.chunked(8).map { async { judgeChunk(it) } }.awaitAll() }
            for (results in firstRound) {
                storeVerdicts(verdicts, results)
            }
            val missing = targets.filter { !verdicts.containsKey(it.id) }
            if (missing.isEmpty()) {
                return verdicts
            }
            val retry = coroutineScope { missing.chunked(8).map { async { judgeChunk(it) } }.awaitAll() }
            for (results in retry) {
                storeVerdicts(verdicts, results)
            }
            return verdicts
        }

        // Detects Hangul syllables and Japanese kana; used to reject replacements that bring in
        // these scripts when the output language is not CJK.
        fun hasHangulOrKana(s: String): Boolean =
            s.any { (it >= '\uac00' && it < '\ud7a4') || (it >= '\u3040' && it < '\u3100') }

        // Unlike storeVerdicts, ids are not range-checked here, and only the verdict label is
        // kept.
        fun storeRecheck(recheck: HashMap<Int, String>, results: List<JsonObject>) {
            for (row in results) {
                val id = (row["id"] as? JsonPrimitive)?.intOrNull
                    ?: (row["id"] as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull()
                    ?: continue
                recheck[id] = field(row, "verdict")
            }
        }

        // 뒤에 퍼센트·배수 단위가 붙은 수치만 (정규화된 표기, 값)으로 모은다.
        fun unitNumbers(unit: Regex, text: String): List<Pair<String, Double>> =
            numberRegex.findAll(text).mapNotNull { m ->
                if (!unit.containsMatchIn(text.substring(m.range.last + 1))) {
                    null
                } else {
                    // The unit pattern is anchored at the start of the text right after the
                    // number, so in "grew 15% and 3 times" both 15 and 3 are returned.
                    val number = normalizeNumber(m.value)
                    number.toDoubleOrNull()?.let { number to it }
                }
            }.toList()

        // 같은 문장의 다른 두 수치로 합·차·비·증감률을 내서 나오는 값인지 본다.
        fun derivable(value: Double, others: List<Double>): Boolean {
            // Tries every ordered pair of the other values as sum, difference, ratio and percent
            // change, comparing absolute values within 0.05 or 1% of the value, whichever is
            // larger. Example: with 10 and 15 present, 50 is derivable as (15 − 10) / 10 × 100,
            // and 1.5 as 15 / 10.
            for (i in others.indices) {
                for (j in others.indices) {
                    if (i == j) continue
                    val left = others[i]
                    val right = others[j]
                    val candidates = listOfNotNull(
                        left + right,
                        left - right,
                        if (right != 0.0) left / right else null,
                        if (right != 0.0) (left - right) / abs(right) * 100 else null
                    )
                    if (candidates.any { abs(abs(it) - abs(value)) <= max(0.05, abs(value) * 0.01) }) {
                        return true
                    }
                }
            }
            return false
        }

        // With precomputed verdicts, the first map serves as both passes; the second keeps every
        // entry that is not unsupported, plus the ids in the set, so only those ids can end up
        // unsupported in both passes.
        val (firstPass, secondPass) = if (precomputed != null) {
            HashMap(precomputed.first) to HashMap(
                precomputed.first.filter { (id, _) ->
                    precomputed.second.contains(id) || precomputed.first[id]?.first != "unsupported"
                }
            )
        } else {
            coroutineScope {
                // Otherwise two full passes run at once, one in reversed order, so each sentence
                // usually lands in a different group of 8 with different neighbours in the prompt.
                val first = async { judgeAll(sentences) }
                val second = async { judgeAll(sentences.reversed()) }
                first.await() to second.await()
            }
        }

        // 두 판정을 합친다. wrong이 우선, 다음은 unsupported가 아닌 쪽.
        val verdicts = HashMap<Int, Pair<String, String>>()
        val bothUnsupported = HashSet<Int>()
        for (sentence in sentences) {
            val v1 = firstPass[sentence.id]
            val v2 = secondPass[sentence.id]
            // A wrong verdict from either pass wins. If neither pass says unsupported, the first
            // pass's verdict is used, else the second's, and a sentence judged by neither gets no
            // verdict. In all other cases unsupported is kept, so ok from one pass and unsupported
            // from the other gives unsupported.
            val chosen: Pair<String, String> = when {
                v1?.first == "wrong" -> v1!!
                v2?.first == "wrong" -> v2!!
                v1?.first != "unsupported" && v2?.first != "unsupported" -> v1 ?: v2 ?: continue
                else -> (if (v1?.first == "unsupported") v1 else v2)!!
            }
            verdicts[sentence.id] = chosen
            // Only sentences that both passes call unsupported are candidates for the drop step.
            if (v1?.first == "unsupported" && v2?.first == "unsupported") {
                bothUnsupported.add(sentence.id)
            }
        }
        // Agreement compares labels directly, so a sentence missing from both passes counts as
        // agreeing.
        debug?.append(
            "@@JUDGE agree=" + sentences.count { firstPass[it.id]?.first == secondPass[it.id]?.first } + "/" +
                sentences.size + " wrong1=" + firstPass.values.count { it.first == "wrong" } +
                " wrong2=" + secondPass.values.count { it.first == "wrong" } + "\n"
        )
        // Blank-cell rows are only reported, and only when the row's first cell contains a known
        // entity name.
        val blankCells = sentences.filter { sentence ->
            if (hasBlankCell(sentence.text)) {
                val rowHead = stripSpaces(sentence.text.substringBefore('|'))
                names.any { rowHead.contains(it) || rowHead.startsWith(it) }
            } else {
                false
            }
        }
        if (debug != null) {
            for (sentence in sentences) {
                debug.append(
                    "@@SENT ${sentence.id} verdict=${verdicts[sentence.id]?.first} | ${verdicts[sentence.id]?.second ?: ""}\n@@PASS " +
                        "${sentence.id} v1=${firstPass[sentence.id]?.first} v2=${secondPass[sentence.id]?.first}\n" +
                        block(sentence) + "\n@@END\n"
                )
            }
        }
        // Wrong sentences feed the fix step; the unsupported count only goes into the result.
        val wrong = sentences.filter { verdicts[it.id]?.first == "wrong" }
        val unsupportedCount = sentences.count { verdicts[it.id]?.first == "unsupported" }

        val fixes: List<JsonObject> = coroutineScope {
            // Fix requests go in groups of 8, and each block is followed by the merged problem
            // text.
            wrong.chunked(8).map { chunk ->
                async {
                    val response = runCatching {
                        semaphore.withPermit {
                            llm(
                                fixSystem,
                                prefix + chunk.joinToString("\n\n") { block(it, "\nProblem: " + (verdicts[it.id]?.second ?: "")) },
                                5000,
                                "AIA_NUM_FIX"
                            )
                        }
                    }.getOrElse { "" }
                    if (debug != null) {
                        // The shared debug builder is appended to from concurrent coroutines, so
                        // these writes are synchronized.
                        synchronized(debug) { debug.append("@@FIXRAW\n").append(response).append("\n@@END\n") }
                    }
                    parseResults(response)
                }
            }.awaitAll().flatten()
        }

        // Language codes starting with ko, ja or zh allow Hangul or kana in replacements.
        val cjk = setOf("ko", "ja", "zh").contains(language.lowercase(Locale.ROOT).take(2))
        var fixed = 0
        var kept = 0
        var rejected = 0
        val log = StringBuilder()
        val accepted = mutableListOf<Triple<Sentence, Pair<String, String>, Element>>()
        // Rows without a parseable id, or with an id beyond the sentence list, are skipped without
        // a log entry.
        for (row in fixes) {
            val id = (row["id"] as? JsonPrimitive)?.intOrNull
                ?: (row["id"] as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull()
                ?: continue
            val sentence = sentences.getOrNull(id) ?: continue
            // Any action other than fix counts as kept: the model left the sentence as it is.
            if (field(row, "action") != "fix") {
                kept++
                log.append("KEEP $id | ${sentence.text.take(100)}\n")
                continue
            }
            // Citation markers are stripped from both sides, in the same way sentence text was
            // prepared.
            val from = citationRegex.replace(field(row, "from"), "").trim()
            val to = citationRegex.replace(field(row, "to"), "").trim()
            // The cache still holds every original sentence here, because trial entries are
            // written only after this loop.
            val (picked, notes) = blocks[id]!!
            // Numbers a fix may introduce: those already in the phrase, in the picked facts, in
            // the attached notes or in the analysis text.
            val allowed = numberTokens(from) + picked.flatMap { numberTokens(it.value) } +
                notes.flatMap { numberTokens(it) } + analysisNumbers
            // Rejects, in this order: a short, empty or unchanged pair; a phrase not in the
            // sentence; a phrase over 60 characters that covers more than half the sentence; a
            // replacement with markup; new numbers outside the allowed set; a phrase with no
            // numbers; removing numbers without adding any; growth beyond max(15, half the phrase
            // length); and, for non-CJK output, Hangul or kana that appear only in the
            // replacement. Example: a 40-character phrase may grow to 60 at most.
            val reason: String? = if (from.length >= 2 && to.isNotBlank() && from != to) {
                if (!sentence.text.contains(from)) {
                    "\ubb38\uc7a5\uc5d0 \uc5c6\ub294 \uad6c\uc808"
                } else if (from.length > 60 && from.length * 2 > sentence.text.length) {
                    "\ubc14\uafc8\uc774 \ub108\ubb34 \ud07c"
                } else if (!to.contains('<') && !to.contains("ref-")) {
                    when {
                        (numberTokens(to) - numberTokens(from)).any { !allowed.contains(it) } ->
                            "\uadfc\uac70\uc5d0 \uc5c6\ub294 \uc22b\uc790"
                        numberTokens(from).isEmpty() -> "\uc218\uce58 \uc5c6\ub294 \uad6c\uc808"
                        (numberTokens(to) - numberTokens(from)).isEmpty() &&
                            !numberTokens(to).containsAll(numberTokens(from)) -> "\uc22b\uc790\ub97c \uc9c0\uc6c0"
                        to.length > from.length + max(15, from.length / 2) -> "\ubc14\uafc8\uc774 \ub108\ubb34 \uae40"
                        !cjk && hasHangulOrKana(to) && !hasHangulOrKana(from) -> "\ubb38\uc790 \uccb4\uacc4"
                        else -> null
                    }
                } else {
                    "\ub9c8\ud06c\uc5c5"
                }
            } else {
                "\ud615\uc2dd"
            }
            if (reason != null) {
                rejected++
                log.append("REJECT($reason) $id | $from \u2192 $to\n")
                continue
            }
            // Sentence text had citations removed and spaces collapsed, so the phrase must also be
            // found in the element's visible text before it can be edited.
            if (!visibleText(sentence.el).contains(from)) {
                rejected++
                log.append("REJECT(\ub9c8\ub514 \uc5c6\uc74c) $id | $from \u2192 $to\n")
                continue
            }
            accepted.add(Triple(sentence, Pair(from, to), sentence.el))
        }

        // 고친 문장으로 다시 판정해 ok가 나온 것만 적용한다.
        val trials = accepted.map { (sentence, change, _) ->
            Sentence(
                sentence.id,
                sentence.el,
                sentence.head,
                sentence.prev,
                sentence.text.replaceFirst(change.first, change.second),
                sentence.sec
            )
        }
        // Each trial gets a fresh fact selection from its rewritten text, so the rejudge sees
        // facts that match the new numbers; the cache entry stays replaced.
        for (trial in trials) {
            blocks[trial.id] = relevantFacts(trial, facts, names, derived)
        }
        val recheck = HashMap<Int, String>()
        // Trials are rejudged like the first passes: groups of 8, then one retry for ids that came
        // back without a verdict.
        val recheckRound = coroutineScope { trials.chunked(8).map { async { judgeChunk(it) } }.awaitAll() }
        for (results in recheckRound) {
            storeRecheck(recheck, results)
        }
        val unchecked = trials.filter { !recheck.containsKey(it.id) }
        if (unchecked.isNotEmpty()) {
            val retry = coroutineScope { unchecked.chunked(8).map { async { judgeChunk(it) } }.awaitAll() }
            for (results in retry) {
                storeRecheck(recheck, results)
            }
        }
        if (debug != null) {
            for (trial in trials) {
                debug.append("@@TRIAL ${trial.id} recheck=${recheck[trial.id]}\n" + block(trial) + "\n@@END\n")
            }
        }
        for ((sentence, change, element) in accepted) {
            val (from, to) = change
            // Only a rejudge of exactly ok lets a fix through; a missing rejudge counts as a
            // rejection.
            if (recheck[sentence.id] != "ok") {
                rejected++
                log.append(
                    "REJECT(\ub2e4\uc2dc \ud310\uc815 ${recheck[sentence.id] ?: "\uc5c6\uc74c"}) ${sentence.id} | $from \u2192 $to\n"
                )
                continue
            }
            // With apply false the fix is logged but neither written nor counted in fixed.
            if (!apply) {
                log.append("WOULD-FIX ${sentence.id} | $from \u2192 $to\n")
                continue
            }
            // If replaceInElement cannot find the phrase in the element's text nodes, the fix
            // counts as rejected.
            if (!replaceInElement(element, from, to)) {
                rejected++
                log.append("REJECT(\ub9c8\ub514 \uc5c6\uc74c) ${sentence.id} | $from \u2192 $to\n")
                continue
            }
            fixed++
            log.append("FIX ${sentence.id} | $from \u2192 $to | ${(verdicts[sentence.id]?.second ?: "").take(120)}\n")
        }

        // 두 판정 모두 unsupported인 문장에서 원문에도 없고 계산으로도 안 나오는 단위 수치를 뺀다.
        var dropped = 0
        // The drop step runs only when both a source lookup and a drop prompt are supplied;
        // inSource receives the section id and a value.
        if (inSource != null && dropSystem.isNotBlank()) {
            // A unit must follow the number after optional spaces: a percent sign, a full-width
            // percent sign, the words percent or times, a standalone "x", or two further listed
            // unit words, with case ignored.
            val unitRegex = Regex(
                "^\\s*(%|\uff05|\ud37c\uc13c\ud2b8|percent|\ubc30|times|x\\b)",
                RegexOption.IGNORE_CASE
            )
            // Targets are sentences unsupported in both passes, excluding table rows and heading
            // blocks, that hold at least one unit number that is neither found in its section's
            // source nor derivable from the sentence's other unit numbers.
            val targets = sentences.filter { sentence ->
                bothUnsupported.contains(sentence.id) && !sentence.text.contains(" | ") &&
                    !setOf("h2", "h3", "h4").contains(sentence.el.tagName())
            }.mapNotNull { sentence ->
                val values = unitNumbers(unitRegex, sentence.text).map { it.second }.distinct()
                // The values are distinct, so subtracting one removes just that value from the
                // numbers it may be derived from.
                val unbacked = unitNumbers(unitRegex, sentence.text).filter { (_, value) ->
                    !inSource(sentence.sec, value) && !derivable(value, values - value)
                }.map { it.first }.distinct()
                if (unbacked.isEmpty()) null else sentence to unbacked
            }
            val drops: List<Triple<Sentence, List<String>, JsonObject?>> = coroutineScope {
                targets.map { (sentence, numbers) ->
                    async {
                        val response = runCatching {
                            semaphore.withPermit {
                                llm(
                                    dropSystem,
                                    "Sentence: ${sentence.text}\nNumbers: ${numbers.joinToString(",")}",
                                    5000,
                                    "AIA_NUM_DROP"
                                )
                            }
                        }.getOrElse { "" }
                        // The drop response is read as a single object with from and to, not as a
                        // results list.
                        Triple(sentence, numbers, parseJsonObject(response))
                    }
                }.awaitAll()
            }
            for ((sentence, numbers, row) in drops) {
                val from = row?.let { citationRegex.replace(field(it, "from"), "").trim() } ?: ""
                val to = row?.let { citationRegex.replace(field(it, "to"), "").trim() } ?: ""
                val fromNumbers = numberTokens(from)
                // Rejects unless the row exists and its phrase has at least 2 characters and
                // occurs in the sentence. It then rejects a phrase without any target number, a
                // replacement that keeps one, a replacement that adds numbers, a phrase over 80
                // characters covering more than half the sentence, markup, and a script switch for
                // non-CJK output.
                val reason: String? = if (row != null && from.length >= 2 && sentence.text.contains(from)) {
                    if (numbers.none { fromNumbers.contains(it) }) {
                        "\ube84 \uc218\uce58\uac00 \uad6c\uc808\uc5d0 \uc5c6\uc74c"
                    } else if (numbers.any { numberTokens(to).contains(it) }) {
                        "\uc218\uce58\uac00 \ub0a8\uc74c"
                    } else if ((numberTokens(to) - fromNumbers).isNotEmpty()) {
                        "\uc0c8 \uc22b\uc790"
                    } else if (from.length > 80 && from.length * 2 > sentence.text.length) {
                        "\ubc14\uafc8\uc774 \ub108\ubb34 \ud07c"
                    } else if (!to.contains('<') && !to.contains("ref-")) {
                        if (!cjk && hasHangulOrKana(to) && !hasHangulOrKana(from)) "\ubb38\uc790 \uccb4\uacc4" else null
                    } else {
                        "\ub9c8\ud06c\uc5c5"
                    }
                } else {
                    "\ud615\uc2dd"
                }
                // A drop is written into the element as soon as it passes these checks; the apply
                // flag is not consulted in this step.
                if (reason == null && replaceInElement(sentence.el, from, to)) {
                    dropped++
                    log.append("DROP ${sentence.id} | ${numbers.joinToString(",")} | $from \u2192 $to\n")
                    continue
                }
                log.append(
                    "DROP-REJECT(${reason ?: "\ub9c8\ub514 \uc5c6\uc74c"}) ${sentence.id} | ${numbers.joinToString(",")} | $from \u2192 $to\n"
                )
            }
            debug?.append("@@DROPS targets=${targets.size} dropped=$dropped\n")
        }

        // Console summary of sentence, fact, verdict, fix, keep, reject and drop counts.
        println(
            "[AIA-NUM] \uc218\uce58 \ubb38\uc7a5 ${sentences.size}\uac1c, \uac12\ud45c ${facts.size}\ud589: wrong ${wrong.size}, unsupported $unsupportedCount, \ud45c \ube48\uce78 ${blankCells.size} \u2192 \uace0\uce68 $fixed, \ub2e4\uc2dc \ubcf4\ub2c8 \ub9de\uc74c $kept, \ubc84\ub9b0 \ubc14\uafc8 $rejected, \uadfc\uac70 \ubc16 \uc218\uce58 \ube8c $dropped"
        )
        // The report lists every fact, then each non-ok verdict, then blank-cell rows, then the
        // fix and drop log.
        val report = StringBuilder()
        report.append("## FACTS ${facts.size}\n")
        for (fact in facts) {
            report.append(fact.toSummaryLine()).append('\n')
        }
        report.append("\n## VERDICTS\n")
        for (sentence in sentences) {
            val verdict = verdicts[sentence.id] ?: continue
            val (label, problem) = verdict
            if (label != "ok") {
                report.append("$label ${sentence.id} | ${sentence.text.take(160)} | $problem\n")
            }
        }
        for (sentence in blankCells) {
            report.append("blank-cell ${sentence.id} | ${sentence.text.take(160)}\n")
        }
        report.append("\n## FIXES\n").append(log)
        // fixed in the result counts applied fixes and drops together, so with apply false it
        // equals the drop count.
        return Result(sentences.size, facts.size, wrong.size, unsupportedCount, fixed + dropped, report.toString())
    }
}
