package io.soltemex.governor.aia

import kotlin.math.log10
import kotlin.math.round
import kotlinx.serialization.json.contentOrNull

/**
 * Links slide data points to ledger rows: the executor references ledger
 * rows by id, and this post-stage checks the slot against the row, copies
 * the row's value, year and source where the slot disagrees, and drops
 * figures that cannot be tied to a row.
 *
 * Everything here is deterministic — no I/O.
 */
object SlideFactLinker {

    /** One ledger row as the post-stage sees it: id + the source-read fact line. */
    data class Entry(val id: String, val fact: SectionRunner.Fact)

    /** Per-link outcome counters. */
    data class Stats(
        /** data points bound to a ledger row whose value agrees with the slot */
        val linked: Int,
        /** linked, but the slot's value did not carry the row's numbers, and was
         *  therefore replaced by the row's value */
        val valueFixed: Int,
        /** years rewritten in the label to the row's single year */
        val yearFixed: Int,
        /** slots carrying a figure but no row id — removed */
        val unlinkedNumeric: Int,
        /** slots carrying a figure and a row id that isn't in the ledger — removed */
        val unknownId: Int,
        /** slots naming a row whose value doesn't agree with the slot's value —
         *  removed */
        val mislinked: Int = 0
    )

    /**
     * Render the ledger as the prompt block the slide writer takes: the
     * instructions followed by one line per row. Empty string when there is
     * no ledger.
     */
    fun buildFigureLedger(ledger: List<Entry>): String {
        if (ledger.isEmpty()) return ""
        val header = buildString {
            append("\n\n## Figure ledger (read from the source texts themselves)\n")
            append("Each row: [id] subject | what is measured | period | value | status — ")
            append("the source's own words [source id]. These rows were read directly from ")
            append("the sources; the research summary above is a secondary retelling and ")
            append("sometimes misreads a figure's year or meaning.\n")
            append("- Every figure you use in data_points must be one of these rows: add ")
            append("\"fact\": \"<id>\" to that data point, copy its value, and make the ")
            append("label say exactly what the row measures and its period (subject, metric, ")
            append("period — never a wider or different metric, e.g. a share of exports is not ")
            append("a market share, an investment amount is not a market size).\n")
            append("- When the research summary and a row disagree on a figure's value, year ")
            append("or meaning, the row wins.\n")
            append("- Period 'unclear' means the source gives no year: do not attach a year to ")
            append("that figure. Status forecast/target/proposal must read as a forecast, target ")
            append("or plan, never as an achieved result.\n")
            append("- A figure that is in no row may appear only in slide_text as background, ")
            append("never in data_points — data points without a valid row id are removed.\n")
            append("- Row ids (F1, F2, …) go only in the \"fact\" field — never in titles, ")
            append("slide_text, source or source_refs; source_refs keeps the source id in ")
            append("brackets at the end of the row.\n")
        }
        /**
         * Quotes are cut to 120 characters to keep each row to a bounded length.
         */
        val all = ledger.joinToString("\n") { e ->
            val f = e.fact
            "[${e.id}] ${f.entity} | ${f.metric} | ${f.period} | ${f.value} | ${f.status} — " +
                "\"${f.quote.take(120)}\" [${f.ref}]"
        }
        return header + all
    }

    /**
     * Resolve every slide data point's fact id against [ledger]. Data points
     * without a number are kept as they are; numeric ones without a known
     * row id, or whose value disagrees with the cited row, are dropped. For
     * linked ones the row's value replaces a slot value that doesn't carry
     * the row's numbers, the label's year is rewritten to the row's single
     * year, and a URL-like source is rewritten to the cited row's reference.
     */
    fun linkSlides(
        slidesDoc: kotlinx.serialization.json.JsonObject,
        ledger: List<Entry>,
        outputLang: String? = null,
        sourceRefToUrl: (String) -> String? = { null }
    ): Pair<kotlinx.serialization.json.JsonObject, Stats> {
        // Ids are lowercased here and in the cited id, so "[F3]" and "f3" find the same row. With
        // duplicate ids, the last row wins.
        val byId = ledger.associateBy { it.id.lowercase() }
        // Without a slides array the document comes back unchanged, with all counters at zero.
        val slides = slidesDoc["slides"] as? kotlinx.serialization.json.JsonArray
            ?: return slidesDoc to Stats(0, 0, 0, 0, 0, 0)
        var linked = 0; var valueFixed = 0; var yearFixed = 0
        var unlinkedNumeric = 0; var unknownId = 0; var mislinked = 0
        val newSlides = slides.map { slideEl ->
            val slide = slideEl as? kotlinx.serialization.json.JsonObject ?: return@map slideEl
            val dps = slide["data_points"] as? kotlinx.serialization.json.JsonArray
                ?: return@map slideEl
            val newDps = dps.mapNotNull { dpEl ->
                val dp = dpEl as? kotlinx.serialization.json.JsonObject ?: return@mapNotNull dpEl
                fun jstr(k: String) =
                    (dp[k] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull ?: ""
                val value = jstr("value")
                val cited = jstr("fact").trim().trim('[', ']').lowercase()
                val fact = if (cited.isEmpty()) null else byId[cited]
                // A point without digits is kept even when it names an unknown id, and it is not
                // counted.
                if (fact == null) {
                    when {
                        // No figure in the slot: pure background text, keep.
                        value.none { it.isDigit() } -> dpEl
                        // A figure under an id that isn't in the ledger: dropped.
                        cited.isNotEmpty() -> { unknownId++; null }
                        // A figure without any id: dropped.
                        else -> { unlinkedNumeric++; null }
                    }
                } else {
                    // Gate: the figure the slide shows must agree with the figure the
                    // row carries — otherwise the data point is dropped.
                    if (!matchesFigure(value, fact.fact.value, outputLang)) {
                        // The gate runs before linked++, so a mislinked point is never counted as
                        // linked.
                        mislinked++; return@mapNotNull null
                    }
                    linked++
                    var patched = dp.toMutableMap()
                    // The slot's value stands when every row amount has a slot amount
                    // within 0.6%, or when it contains all of the row's numeric keys;
                    // otherwise it is replaced by the row's value.
                    val dpV = AmountNormalizer.collectValues(value, outputLang)
                    val fV = AmountNormalizer.collectValues(fact.fact.value, outputLang)
                    // Each row amount needs a slot amount within 0.6%, which is much tighter than
                    // the 25% gate. A slot of 110 against a row of 100 passes the gate but is not
                    // a paraphrase, so it is replaced unless the numeric keys still match.
                    val paraphrase = dpV.isNotEmpty() && fV.isNotEmpty() &&
                        fV.all { f -> dpV.any { d -> kotlin.math.abs(f - d) <= kotlin.math.abs(f) * 0.006 } }
                    // A row with no numeric keys gives nothing to check, so the slot's value
                    // always stands.
                    val numsMatch = fact.fact.valueKeys.isEmpty() || paraphrase ||
                        SectionRunner.extractNumbers(value).containsAll(fact.fact.valueKeys)
                    if (!numsMatch) {
                        // The row's value is rendered for the output language.
                        patched["value"] = kotlinx.serialization.json.JsonPrimitive(
                            io.soltemex.governor.aia.MoneyNormalizer.normalizeMoney(
                                fact.fact.value, outputLang)
                        )
                        valueFixed++
                    }
                    // A source that reads as a URL or host name is rewritten to the
                    // reference of the CITED row, when that reference resolves.
                    val srcV = jstr("source").trim()
                    // The pattern is anchored, so only a source that is wholly a URL or host name
                    // is rewritten. If the reference does not resolve, the source stays as it is.
                    if (URL_REGEX.matches(srcV)) {
                        sourceRefToUrl(fact.fact.ref)?.let {
                            patched["source"] = kotlinx.serialization.json.JsonPrimitive(it)
                        }
                    }
                    // Year rewrite — only when the row's period carries exactly one
                    // year and the label names years, none of which is that year.
                    val label = jstr("label")
                    // These are sets, so a period like "2023–2023" counts as one year, while
                    // "2022–2023" has two years and blocks the rewrite.
                    val rowYears = YEAR_REGEX.findAll(fact.fact.period).map { it.value }.toSet()
                    val labelYears = YEAR_REGEX.findAll(label).map { it.value }.toSet()
                    if (rowYears.size == 1 &&
                        labelYears.isNotEmpty() && labelYears.none { it in rowYears }
                    ) {
                        // Every year in the label is replaced, so "2019 vs 2020" becomes "2023 vs
                        // 2023" for a 2023 row.
                        patched["label"] = kotlinx.serialization.json.JsonPrimitive(
                            YEAR_REGEX.replace(label, rowYears.first())
                        )
                        yearFixed++
                    }
                    kotlinx.serialization.json.JsonObject(patched)
                }
            }
            slide.toMutableMap().also {
                it["data_points"] = kotlinx.serialization.json.JsonArray(newDps)
            }.let { kotlinx.serialization.json.JsonObject(it) }
        }
        return kotlinx.serialization.json.JsonObject(
            slidesDoc.toMutableMap().also {
                it["slides"] = kotlinx.serialization.json.JsonArray(newSlides)
            }
        ) to Stats(linked, valueFixed, yearFixed, unlinkedNumeric, unknownId, mislinked)
    }

    /**
     * The lookarounds keep a match from landing inside a longer digit run such as "12019". Only
     * 1900–2099 match.
     */
    private val YEAR_REGEX = Regex("""(?<!\d)(19|20)\d\d(?!\d)""")

    private val URL_REGEX = Regex(
        """^(?:https?://)?[\w.-]+\.[a-z]{2,}(?:/\S*)?$""",
        RegexOption.IGNORE_CASE
    )

    private val NUMBER_REGEX = Regex("""\d[\d,]*(?:\.\d+)?""")

    /**
     * Does the figure a slide shows agree with the figure the ledger row carries?
     *
     * When both read as amounts, some row amount must agree with some slot amount.
     * Otherwise the first bare number of each is compared.
     */
    fun matchesFigure(dpValue: String, rowValue: String, lang: String?): Boolean {
        val d = AmountNormalizer.collectValues(dpValue, lang)
        val f = AmountNormalizer.collectValues(rowValue, lang)
        // When both sides hold amounts, one shared amount is enough for agreement.
        if (d.isNotEmpty() && f.isNotEmpty()) return f.any { fv -> d.any { dv -> approxEqual(dv, fv) } }
        // Commas are treated as grouping marks, so "1,234.5" reads as 1234.5. If either side has
        // no number, the points disagree and the data point is dropped as mislinked.
        val dn = NUMBER_REGEX.find(dpValue)?.value?.replace(",", "")?.toDoubleOrNull() ?: return false
        val fn = NUMBER_REGEX.find(rowValue)?.value?.replace(",", "")?.toDoubleOrNull() ?: return false
        return approxEqual(dn, fn)
    }

    /** Agree by value: within 25% of [b] at the same order of magnitude, or
     *  almost exactly a power of ten apart (the same figure in other units). */
    private fun approxEqual(a: Double, b: Double): Boolean {
        // A zero matches only another zero. This check also keeps a zero out of the division and
        // out of log10, where it would give an infinity or NaN.
        if (a == 0.0 || b == 0.0) return a == b
        val ratio = kotlin.math.abs(a / b)
        // oom is the ratio's order of magnitude, rounded. For 1200 against 1.2 the ratio is 1000,
        // so log10 is 3 and oom is 3.
        val oom = round(log10(ratio))
        // At the same magnitude, 25% of b is allowed: 120 agrees with 100, 130 does not. At other
        // magnitudes the ratio must be within 0.004 in log10, about 0.9%, of a power of ten. A
        // ratio of 5 gives |0.699 - 1| = 0.3 and fails.
        return if (oom == 0.0) kotlin.math.abs(a - b) <= kotlin.math.abs(b) * 0.25
        else kotlin.math.abs(log10(ratio) - oom) < 0.004
    }
}
