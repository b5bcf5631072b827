package io.soltemex.governor.aia

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.jsoup.nodes.Element

// Numeric-consistency checker: reads judge verdicts by id, pulls numbers with units out of text,
// tests whether a value can be derived from a pool of numbers, and holds the data types for
// facts, sentences and results.
object NumericCheck {

    private val NUM = Regex("""\d[\d,]*(?:\.\d+)?""")
    private val YEAR = Regex("""(19|20)\d\d""")

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** epistemic 스키마의 id(Int) — LLM 이 문자열로 { "id":"12" } 를 내는 케이스도 수용 */
    private fun takeRe(recheck: HashMap<Int, String>, rs: List<JsonObject>) {
        for (r in rs) {
            // A numeric id or a numeric string counts. An entry with neither is skipped, and a
            // repeated id keeps the last verdict.
            val id = ((r["id"] as? JsonPrimitive)?.intOrNull
                ?: ((r["id"] as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull() ?: continue))
            recheck[id] = r.s("verdict")
        }
    }

    /** text 에서 의미 있는 수치만 — 연도 표기는 제외 */
    private fun sigNums(unitAfter: Regex, t: String): List<Pair<String, Double>> {
        return NUM.findAll(t).mapNotNull { m ->
            val digits = m.value.replace(",", "")
            val v = digits.toDoubleOrNull() ?: return@mapNotNull null
            // A value is dropped as a year only if it lies in 1900–2050 and its comma-free digits
            // are exactly four starting with 19 or 20. So "1,999" is dropped but "2000.5" is kept.
            if (v >= 1900.0 && v <= 2050.0 && YEAR.matches(digits)) return@mapNotNull null
            // 수치 뒤의 단위를 붙인다(% 수치는 단위를 붙이지 않음).
            val tail = t.substring(m.range.last + 1, minOf(t.length, m.range.last + 1 + 8))
            // The unit is looked for only in the next 8 characters. A number followed by "%" gets
            // no unit suffix.
            val unit = if (tail.trimStart().startsWith("%")) "" else (unitAfter.find(tail)?.value ?: "")
            digits + unit to v
        }.toList()
    }

    /** v 가 pool 의 서로 다른 두 수 a, b 의 합/차/비율/변화율(%) 중 하나와 1% 또는 ±0.05 이내로 일치하면 true. */
    private fun derivable(v: Double, pool: List<Double>): Boolean {
        // Ordered pairs, so a−b, b−a, a/b and b/a are all tried.
        for (i in pool.indices) for (j in pool.indices) {
            if (i == j) continue
            val a = pool[i]; val b = pool[j]
            val cand = listOf<Double?>(a + b, a - b,
                if (b != 0.0) a / b else null, if (b != 0.0) (a - b) / kotlin.math.abs(b) * 100 else null)
                .filterNotNull()
            // Compares absolute values, so sign is ignored. Tolerance is max(0.05, 1% of |v|):
            // v=12.5 allows ±0.125, and a=250, b=20 gives a/b=12.5.
            if (cand.any { kotlin.math.abs(kotlin.math.abs(it) - kotlin.math.abs(v)) <= kotlin.math.max(0.05, kotlin.math.abs(v) * 0.01) }) return true
        }
        return false
    }

    data class Sentence(
        val id: Int, val el: Element, val head: String, val prev: String,
        val text: String, val sec: String = "",   // 문장이 속한 절 제목
    )

    /** 추출된 사실 한 건 — 엔티티/지표/기간/값/상태. */
    data class Fact(
        val entity: String, val metric: String, val period: String, val value: String, val status: String,
        val quote: String = "", val ref: String = "",
    ) {
        val nums = sigNumsOf(value)
        val ent = squash(entity)
        fun line() = "$entity | $metric | $period | $value | $status"
    }

    /** 엔티티 집합과 문장 본문. */
    private data class Derived(val ents: Set<String>, val text: String)

    data class Result(val sentences: Int, val facts: Int,
                      val wrong: Int, val unsupported: Int, val fixed: Int, val report: String)
}
