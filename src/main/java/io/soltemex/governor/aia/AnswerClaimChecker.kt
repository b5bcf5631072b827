/*
 * Finds arithmetic and ranking claims in a finished answer and checks them against the numbers the
 * answer itself states. checkAnswer first skips short answers and answers with few numbers.
 * Otherwise it asks the injected callLlm for a JSON object with a "claims" array. Each claim whose
 * operands all appear in the text is recomputed in code. A wrong arithmetic figure is rewritten in
 * place at the first occurrence of its quote, while a wrong rank only produces a note that ends up
 * in an appended section. The helpers share NUMBER_PATTERN, so extraction, decimal counting and
 * replacement all read numbers the same way.
 */
package io.soltemex.governor.aia

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlin.math.pow

/**
 * AnswerClaimChecker — checks the numeric claims in a finished answer.
 *
 * One LLM call lists the arithmetic claims in the answer together with
 * their stated operands; code recomputes each one and rewrites a stated
 * figure only when it contradicts the recomputation. Ranking claims are
 * not rewritten; their corrections are appended to the answer.
 */
object AnswerClaimChecker {

    /**
     * checked counts claims that passed every filter and were compared. corrected counts both
     * in-place rewrites and rank mismatches, and notes holds one line for each correction.
     */
    data class Outcome(
        val text: String,
        val checked: Int,
        val corrected: Int,
        val notes: List<String>,
    )

    /**
     * Matches an optional minus sign, digits with comma groups and an optional fraction, so
     * "1,234.50" is one match; ".5" matches only "5".
     */
    private val NUMBER_PATTERN = Regex("""-?\d[\d,]*(?:\.\d+)?""")

    /**
     * Uses only the first number in s and strips its commas, so "about 1,200 each" gives 1200.0.
     */
    private fun parseNumber(s: String): Double? =
        NUMBER_PATTERN.find(s)?.value?.replace(",", "")?.toDoubleOrNull()

    /**
     * Counts the fraction digits of the first number only, so "3.40x" gives 2, while an integer or
     * no number gives 0.
     */
    private fun countDecimals(s: String): Int {
        val hit = NUMBER_PATTERN.find(s) ?: return 0
        return hit.value.substringAfter('.', "").length
    }

    private fun formatNumber(value: Double, decimals: Int, grouped: Boolean): String =
        if (decimals <= 0) {
            // Math.rint rounds halves to even (2.5 becomes 2), and String.format follows the JVM
            // default locale.
            java.lang.String.format(if (grouped) "%,d" else "%d", Math.rint(value).toLong())
        } else {
            java.lang.String.format("%.${decimals}f", value)
        }

    private fun containsNear(set: Set<Double>, target: Double): Boolean =
        set.any { kotlin.math.abs(it - target) < 1e-9 }

    /**
     * Returns an empty string when the key is missing, null or not a primitive.
     */
    private fun stringField(obj: JsonObject, key: String): String =
        (obj[key] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()

    suspend fun checkAnswer(
        text: String,
        callLlm: suspend (system: String, user: String, maxTokens: Int, purpose: String) -> String,
        userContext: String,
    ): Outcome {
        // No LLM call is made here, and the text comes back unchanged with zero counts.
        if (text.length < 200 || NUMBER_PATTERN.findAll(text).count() < 6) {
            return Outcome(text, 0, 0, emptyList())
        }
        val raw = try {
            // userContext goes in as the system prompt, and only the first 12000 characters of the
            // answer are sent.
            callLlm(userContext, text.take(12000), 3000, "AIA_PRIOR_CALC")
        } catch (_: Throwable) {
            return Outcome(text, 0, 0, emptyList())
        }
        // With no '{' or '}' the substring throws, which the catch below turns into an empty claim
        // list.
        val start = raw.indexOf('{')
        val end = raw.lastIndexOf('}')
        val claims: List<JsonObject> = try {
            val obj = Json.parseToJsonElement(raw.substring(start, end + 1)).jsonObject
            obj["claims"]?.jsonArray?.mapNotNull { it as? JsonObject } ?: emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
        // An operand counts as stated only if it matches one of these values within 1e-9.
        val numbersInText = NUMBER_PATTERN.findAll(text)
            .mapNotNull { it.value.replace(",", "").toDoubleOrNull() }
            .toSet()

        // Later claims are searched in out, so a quote changed by an earlier rewrite no longer
        // matches and is skipped.
        var out = text
        var checked = 0
        var corrected = 0
        val notes = mutableListOf<String>()

        for (claim in claims) {
            val quote = stringField(claim, "quote")
            val kind = stringField(claim, "kind")
            val relation = stringField(claim, "relation").ifBlank { "approx" }
            // Operands whose value has no parseable number are dropped, and a missing label
            // becomes "".
            val operands = (claim["operands"] as? JsonArray)?.mapNotNull { el ->
                val ob = el as? JsonObject ?: return@mapNotNull null
                parseNumber(stringField(ob, "value"))?.let { v -> stringField(ob, "label") to v }
            } ?: emptyList()
            if (quote.isBlank() || quote !in out || operands.size < 2) continue
            if (operands.any { !containsNear(numbersInText, it.second) }) continue // operand not stated: unverifiable

            if (kind == "rank") {
                val subject = stringField(claim, "subject")
                val position = stringField(claim, "position").toIntOrNull() ?: continue
                // Any order other than "lowest" ranks descending.
                val desc = stringField(claim, "order") != "lowest"
                // sortedWith is stable, so tied values keep their input order. For example, A 5, B
                // 9 and C 7 sort to B, C, A, so a claim of C at #1 yields rank 2 and a note.
                val sorted = operands.sortedWith(
                    compareBy<Pair<String, Double>> { if (desc) -it.second else it.second }
                )
                // A subject not among the labels gives -1 + 1 = 0 and is skipped.
                val rank = sorted.indexOfFirst { it.first == subject } + 1
                if (rank <= 0) continue
                checked++
                if (rank != position) {
                    corrected++
                    val which = if (desc) "highest" else "lowest"
                    val listing = sorted.joinToString(", ") { "${it.first} ${it.second}" }
                    // The phrase " — by the values in this answer" is what the filter before the
                    // final section looks for.
                    notes.add("\"$quote\" — by the values in this answer, $subject is #$rank " +
                        "($which first: $listing), not #$position.")
                }
                continue
            }

            val statedRaw = stringField(claim, "stated")
            val statedValue = parseNumber(statedRaw) ?: continue
            // Only the first two operands are used, except in "sum", which adds them all.
            val x = operands[0].second
            val y = operands[1].second
            // A zero divisor or an unknown kind skips the claim. For percent_change with x = 120
            // and y = 100 the result is 20.
            val recomputed: Double = when (kind) {
                "multiple" -> if (y == 0.0) continue else x / y
                "percent_change" -> if (y == 0.0) continue else (x - y) / kotlin.math.abs(y) * 100.0
                "difference" -> x - y
                "sum" -> operands.sumOf { it.second }
                else -> continue
            }
            // the stated figure is itself one of the operands: nothing to recompute
            if (operands.any { kotlin.math.abs(it.second - statedValue) < 1e-9 }) continue
            // near-zero figures and figures far from the recomputation are left alone
            if (kotlin.math.abs(statedValue) < 0.05) continue
            // Compares magnitudes only. With a stated 20, a recomputed 30 differs by 10 > 7 and is
            // skipped, while 25 (a difference of 5) goes on to be checked.
            if (kotlin.math.abs(kotlin.math.abs(recomputed) - kotlin.math.abs(statedValue))
                > kotlin.math.abs(statedValue) * 0.35
            ) continue
            checked++
            val decimals = countDecimals(statedRaw)
            // A stated "2.4" gives max(0.05, 0.024) = 0.05, and a stated "250" gives max(0.5, 2.5)
            // = 2.5.
            val fuzz = maxOf(0.5 * 10.0.pow(-decimals), kotlin.math.abs(statedValue) * 0.01)
            // Bounds compare signed values, while "approx" compares magnitudes and ignores sign.
            val consistent = when (relation) {
                "at_least" -> recomputed >= statedValue - 1e-9
                "at_most" -> recomputed <= statedValue + 1e-9
                else -> kotlin.math.abs(kotlin.math.abs(recomputed) - kotlin.math.abs(statedValue)) <= fuzz
            }
            if (consistent) continue
            // multiples get at least one decimal
            val renderDecimals = if (kind == "multiple") maxOf(1, decimals) else decimals
            // For "at_least", a recomputed 2.37 at one decimal floors to 2.3, which still
            // satisfies "at least 2.3".
            val mag = kotlin.math.abs(recomputed)
            val scale = 10.0.pow(renderDecimals)
            // a corrected bound must keep its direction
            val fixedMag = when (relation) {
                "at_least" -> kotlin.math.floor(mag * scale) / scale
                "at_most" -> kotlin.math.ceil(mag * scale) / scale
                else -> Math.rint(mag * scale) / scale
            }
            // The sign comes from the stated figure, not from the recomputation.
            val fixed = if (statedValue < 0) -fixedMag else fixedMag
            // parseNumber already found a match in statedRaw at the statedValue step.
            val oldNum = NUMBER_PATTERN.find(statedRaw)!!.value
            // Grouping applies only to integers, because the decimal branch ignores the grouped
            // flag.
            val newNum = formatNumber(fixed, renderDecimals, grouped = oldNum.contains(','))
            // The lookarounds stop "12" from matching inside "312", "12.5" or "12,500", and only
            // the first exact match in quote is replaced.
            val exact = Regex("""(?<!\d|\d[.,])""" + Regex.escape(oldNum) + """(?!,?\d|\.\d)""")
            val newQuote = exact.find(quote)?.let { quote.replaceRange(it.range, newNum) } ?: quote
            if (newQuote == quote) continue
            // This String overload replaces literally, so characters in the quote are not treated
            // as a pattern.
            out = out.replaceFirst(quote, newQuote)
            corrected++
            val operandsTxt = operands.joinToString(" , ") { "${it.first} ${it.second}" }
            notes.add("\"$quote\" → \"$newQuote\" (code: $operandsTxt → $kind ${"%.3f".format(recomputed)})")
        }
        // Notes are only added when corrected increases, so here the list is empty.
        if (corrected == 0) return Outcome(out, checked, 0, notes)
        // Ranking corrections are not applied to the prose, so they are
        // appended to the answer as their own section.
        val ranking = notes.filter { " — by the values in this answer" in it }
        val section = if (ranking.isEmpty()) {
            ""
        } else {
            "\n\n## Corrections checked by code (follow these, not the ranking wording above)\n" +
                ranking.joinToString("\n") { "- $it" }
        }
        // corrected includes rank mismatches even though the prose for them is unchanged.
        return Outcome(out + section, checked, corrected, notes)
    }
}
