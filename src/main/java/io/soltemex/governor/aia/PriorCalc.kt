package io.soltemex.governor.aia

import kotlin.math.ceil
import kotlin.math.floor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Checks the numeric claims of a prior answer. One structured-JSON extraction asks the
 * model for each claim's operands and derived relation; the code redoes the arithmetic
 * or ordering on the numbers written in the answer. Where the stated value contradicts
 * it, the quote is rewritten with the computed value; wrong rank positions are noted and
 * appended as a correction block. Claims that can't be compared are skipped.
 */
internal object PriorCalc {

    data class Outcome(
        val text: String,
        val checked: Int,
        val corrected: Int,
        val notes: List<String>,
    )

    /**
     * Commas are allowed only after the first digit, so "1,234.5" is one token and parses as
     * 1234.5.
     */
    private val NUM = Regex("""-?\d[\d,]*(?:\.\d+)?""")

    private fun num(s: String): Double? = NUM.find(s)?.value?.replace(",", "")?.toDoubleOrNull()

    /** decimal places the writer showed — the result rounds to the same precision */
    private fun decimals(s: String): Int =
        NUM.find(s)?.value?.substringAfter('.', "")?.length ?: 0

    /** renders a value with d decimals (a whole number when d <= 0); thousands-commas when the writer used them */
    private fun fmt(v: Double, d: Int, commas: Boolean): String =
        if (d <= 0) String.format(if (commas) "%,d" else "%d", Math.rint(v).toLong())
        else String.format("%.${d}f", v)

    suspend fun check(
        prior: String,
        llm: suspend (system: String, user: String, maxTokens: Int, agent: String) -> String,
        system: String,
    ): Outcome {
        // Answers under 200 characters or with fewer than six numbers are returned unchanged
        // without calling the model.
        if (prior.length < 200 || NUM.findAll(prior).count() < 6) return Outcome(prior, 0, 0, emptyList())
        val resp = try { llm(system, prior.take(12000), 3000, "AIA_PRIOR_CALC") }
        catch (e: Throwable) { return Outcome(prior, 0, 0, emptyList()) }
        // With no braces, or braces in the wrong order, substring throws and the catch yields no
        // claims.
        val start = resp.indexOf('{'); val end = resp.lastIndexOf('}')
        val claims: List<JsonObject> = try {
            Json.parseToJsonElement(resp.substring(start, end + 1))
                .jsonObject["claims"]?.jsonArray
                ?.mapNotNull { it as? JsonObject } ?: emptyList()
        } catch (e: Throwable) { emptyList() }

        val present = NUM.findAll(prior).mapNotNull { num(it.value) }.toSet()
        var text = prior
        var checked = 0; var corrected = 0
        val notes = mutableListOf<String>()
        for (c in claims) {
            val quote = c.str("quote"); val kind = c.str("kind")
            val rel = c.str("relation").ifBlank { "approx" }
            val ops: List<Pair<String, Double>> = (c["operands"] as? JsonArray)
                ?.mapNotNull { o ->
                    (o as? JsonObject)?.let { v -> v.str("label" ) to (num(v.str("value")) ?: return@mapNotNull null) }
                } ?: emptyList()
            if (quote.isBlank() || !text.contains(quote) || ops.size < 2) continue
            // only claims whose operands are all numbers written in the answer are checked
            if (ops.any { !inText(present, it.second) }) continue
            if (kind == "rank") {
                // order the operands by value and compare the subject's position with the stated one
                val subject = c.str("subject"); val pos = c.str("position").toIntOrNull()
                if (pos != null) {
                    val desc = c.str("order") != "lowest"               // default: highest first
                    val order = ops.sortedBy { if (desc) -it.second else it.second }
                    // A subject that isn't among the operand labels gives 0, and the claim is
                    // skipped without being counted.
                    val actual = order.indexOfFirst { it.first == subject } + 1
                    if (actual > 0) {
                        checked++
                        if (actual != pos) {
                            corrected++
                            notes += "\"$quote\" — by the values in this answer, $subject is #$actual (${if (desc) "highest" else "lowest"} first: ${order.joinToString(", ") { "${it.first} ${it.second}" }}), not #$pos."
                        }
                    }
                }
                continue
            }
            val stated = c.str("stated"); val sv = num(stated) ?: continue
            // Difference, percent change and multiple use only the first two operands, in the
            // given order. Sum uses all of them.
            val x = ops[0].second; val y = ops[1].second
            val actual = when (kind) {
                "difference" -> x - y
                "percent_change" -> if (y == 0.0) null else ((x - y) / kotlin.math.abs(y)) * 100.0
                "multiple" -> if (y == 0.0) null else x / y
                "sum" -> ops.sumOf { it.second }
                else -> null                                             // other kinds are not computed
            } ?: continue
            // a stated value equal to an operand is a quoted number, not a derived one
            if (ops.any { kotlin.math.abs(it.second - sv) < 1e-9 }) continue
            if (kotlin.math.abs(sv) < 0.05) continue                    // near-zero stated values are not compared
            // Skips when the computed magnitude is more than 35% away from the stated one. For
            // example, a stated 20 is compared only when the computed magnitude lies between 13
            // and 27.
            if (kotlin.math.abs(kotlin.math.abs(actual) - kotlin.math.abs(sv)) > kotlin.math.abs(sv) * 0.35) continue  // too far off to be the same relation
            checked++
            val d = decimals(stated)
            // The tolerance is half a unit of the last shown decimal or 1% of the stated value,
            // whichever is larger. For example, "12.5" gives max(0.05, 0.125) = 0.125.
            val tol = maxOf(0.5 * Math.pow(10.0, -d.toDouble()), kotlin.math.abs(sv) * 0.01)
            val ok = when (rel) {
                "at_least" -> actual >= sv - 1e-9
                "at_most" -> actual <= sv + 1e-9
                else -> kotlin.math.abs(kotlin.math.abs(actual) - kotlin.math.abs(sv)) <= tol
            }
            if (ok) continue
            val dd = if (kind == "multiple") maxOf(1, d) else d                  // a multiple shows at least one decimal
            val p = Math.pow(10.0, dd.toDouble())
            val mag = kotlin.math.abs(actual)
            // Rounding toward the stated bound keeps an "at least" or "at most" wording true after
            // the rewrite. At one decimal, 3.47 becomes 3.4 for at_least and 3.5 for at_most.
            val digits = when (rel) {
                "at_least" -> floor(mag * p) / p                        // "≥": round DOWN
                "at_most" -> ceil(mag * p) / p                          // "≤": round UP
                else -> Math.rint(mag * p) / p                          // exact/approx: round to nearest
            }
            val oldTok = NUM.find(stated)!!.value
            // The sign comes from the stated value, not the computed one, since both the check and
            // the rounding work on magnitudes.
            val newNum = fmt(if (sv < 0) -digits else digits, dd, oldTok.contains(','))
            val hit = NUM.findAll(quote).firstOrNull { it.value == oldTok }
            val newQuote = if (hit == null) quote else quote.replaceRange(hit.range, newNum)
            // When the rounded value prints the same as the stated token, nothing is rewritten or
            // counted.
            if (newQuote != quote) {
                // Only the first occurrence of the quote in the answer is rewritten.
                text = text.replaceFirst(quote, newQuote)
                corrected++
                notes += "\"$quote\" → \"$newQuote\" (code: ${ops.joinToString(" , ") { "%s %s".format(it.first, it.second) }} → $kind ${"%.3f".format(actual)})"
            }
        }
        // Rank notes also count as corrections, so a non-zero count can leave the text unchanged
        // and only add the block below.
        if (corrected == 0) return Outcome(text, checked, 0, notes)
        // rank corrections are appended as a block after the answer
        val checkedLines = notes.filter { it.contains(" — by the values in this answer") }.joinToString("\n") { "- $it" }
        val worksheet = if (checkedLines.isEmpty()) "" else
            "\n\n## Corrections checked by code (follow these, not the ranking wording above)\n" + checkedLines
        return Outcome(text + worksheet, checked, corrected, notes)
    }

    /** true when v matches a number written in the answer */
    private fun inText(present: Set<Double>, v: Double): Boolean = present.any { kotlin.math.abs(it - v) < 1e-9 }

    private fun JsonObject.str(k: String): String =
        (this[k] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""
}
