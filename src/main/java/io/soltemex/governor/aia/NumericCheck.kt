package io.soltemex.governor.aia

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlin.math.max
import kotlin.math.min

object NumericCheck {
    private val NUM = Regex("\\d[\\d,]*(?:\\.\\d+)?")
    /**
     * This is used with matches(), so only a bare token from 1900 to 2099 counts as a year.
     * "2024.5" is kept.
     */
    private val YEAR = Regex("(19|20)\\d\\d")
    private val CITE = Regex("\\[\\d+(?:\\s*[,\u2013-]\\s*\\d+)*]")
    private val json = Json { ignoreUnknownKeys = true }
    private const val CHUNK = 1500

    /** 공백·괄호·가운뎃점 제거(인용 대조용). */
    private fun squash(s: String) = s.replace(Regex("[\\s()（）·]"), "")
    /** 천단위 콤마와 끝 마침표 제거. */
    private fun norm(n: String) = n.replace(",", "").trimEnd('.')

    /** 보고서 숫자에서 연도 제거. */
    fun numsNoYear(t: String): Set<String> = NUM.findAll(unifyAmounts(t)).map { norm(it.value) }.filter { !YEAR.matches(it) }.toSet()
    /**
     * 단위혼용 통일: "1천215원" = "1215원", "5천200만" = "5200만", "5천억" = "5000억" — 동일 금액인데 원문 표기만 다름.
     * 치환하여 오경고 제거.
     */
    fun unifyAmounts(t: String): String {
        // "5천20만" becomes "5" + "020" = "5020만", so the group after 천 is left-padded to three
        // digits. This applies only when 억, 만 or 원 follows, with at most one space between.
        var s = t.replace(Regex("(\\d+)천(\\d{1,3})(?=\\s?(억|만|원))")) { m -> m.groupValues[1] + m.groupValues[2].padStart(3, '0') }
        s = s.replace(Regex("(\\d+)천(?=\\s?(억|만))")) { it.groupValues[1] + "000" }
        return s
    }
    /** 의미있는 수 토큰(단위혼용 통일, 연도 제외) + 조/억 금액을 억 단위로 환산한 "억:N" 토큰. */
    fun sigNumsOf(t0: String): Set<String> = unifyAmounts(t0).let { t -> NUM.findAll(t).map { norm(it.value) }.filter { !YEAR.matches(it) }.toMutableSet().also { out ->
        for (m in Regex("(\\d+(?:\\.\\d+)?)\\s?조(?:\\s?([\\d,]+)\\s?억)?").findAll(t)) { val v = m.groupValues[1].toDoubleOrNull() ?: continue; out.add("억:${(Math.round(v*10000+(m.groupValues[2].replace(",","").toDoubleOrNull()?:0.0)))}") }
        // 조 뒤에 붙은 억(조의 잔여분)은 독립금액으로 세지 않음
        for (m in Regex("(?<![\\d.조]\\s?)([\\d,]+(?:\\.\\d+)?)\\s?억").findAll(t)) { val v = m.groupValues[1].replace(",","").toDoubleOrNull() ?: continue; out.add("억:${Math.round(v)}") }
    } }

    /** 연도 토큰 집합("20XX"/"19XX"). */
    private fun yearsOf(t: String): Set<String> = Regex("(19|20)\\d\\d").findAll(t).map { it.value }.toSet()
    private fun allNums(t: String): Set<String> = NUM.findAll(t).map { norm(it.value) }.toSet()
    private fun firstNum(t: String): Double? = NUM.find(t)?.value?.let { norm(it).toDoubleOrNull() }
    /**
     * Text before the first '{' and after the last '}' is ignored. Malformed JSON gives null.
     */
    private fun parse(resp: String): JsonObject? { val a = resp.indexOf('{'); val b = resp.lastIndexOf('}'); return if (a >= 0 && b > a) runCatching { json.parseToJsonElement(resp.substring(a, b + 1)).jsonObject }.getOrNull() else null }
    // "results" 배열이 없으면 "id"가 든 개별 객체를 하나씩 건져냄
    private fun results(resp: String): List<JsonObject> { val a = parse(resp)?.get("results") as? JsonArray; if (a != null) return a.mapNotNull { it as? JsonObject }; return Regex("\\{[^{}]*\"id\"[^{}]*}").findAll(resp).mapNotNull { m -> runCatching { json.parseToJsonElement(m.value).jsonObject }.getOrNull() }.toList() }
    /**
     * A missing key, a non-primitive value or a JSON null all become "".
     */
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull?.trim() ?: ""

    /**
     * 근거 전체를 청크로 나눠 병렬(Semaphore)로 LLM 수치표 추출 → 원문 검증을 통과한 행만 남겨 표 팩트와 합침.
     */
    suspend fun buildFacts(evidence: List<String>, llm: suspend (String, String, Int, String) -> String, system: String, concurrency: Int = 12, lang: String = "", authoritative: String = ""): List<Fact> {
        // 표 팩트의 원천은 근거 전체(evidence)가 아닌 authoritative(본문).
        val tbl = tableFacts(authoritative)
        val chunks = mutableListOf<String>()
        var buf = StringBuilder()
        for (e in evidence.filter { it.isNotBlank() }) {
            // The buffer is flushed first so evidence order is kept. A number that straddles a
            // 1500-character boundary ends up split across two chunks.
            if (e.length > CHUNK) { // 긴 근거는 오버랩 없이 CHUNK 단위로 자름
                if (buf.isNotEmpty()) { chunks.add(buf.toString()); buf = StringBuilder() }
                var i = 0; while (i < e.length) { chunks.add(e.substring(i, min(e.length, i + CHUNK))); i += CHUNK }
                continue
            }
            // The "\n\n" separators are not counted, so a chunk can end up a little over CHUNK.
            // For example, 1002 + 498 passes the check and gives 1502.
            if (buf.length + e.length > CHUNK && buf.isNotEmpty()) { chunks.add(buf.toString()); buf = StringBuilder() }
            buf.append(e).append("\n\n")
        }
        if (buf.isNotEmpty()) chunks.add(buf.toString())
        // With no non-blank evidence, table facts are dropped too.
        if (chunks.isEmpty()) return emptyList()
        val sem = kotlinx.coroutines.sync.Semaphore(concurrency)
        val raw = coroutineScope {
            // awaitAll keeps chunk order. At most `concurrency` LLM calls run at once, and one
            // failing call cancels the rest.
            chunks.mapIndexed { i, chunk -> async { sem.withPermit { results(llm(system, chunk, i, lang)) } } }.awaitAll().flatten()
        }
        // 구조검증: 원문에 있는 quote에 value가 포함돼야 채택.
        val evAll = squash(evidence.joinToString("\n"))
        // 엔티티 교차검증: quote로 확인되지 않으면 근거 안 value 주변 ±120자 구간에 엔티티 앞 4자가 있어야 채택.
        val evNoComma = evAll.replace(",", "") // 천단위 콤마 변종 매칭("31,329,194" ↔ "31329194")
        val kept = raw.filter {
            // Only an explicit "derived" is rejected. A blank kind is kept.
            if (it.s("kind") == "derived") return@filter false // 산출값=파생 → 사실표에 넣지 않음. kind 누락(빈값)은 사실로 취급
            val v = NUM.findAll(it.s("value")).map { m -> m.value.replace(",", "").trimEnd('.') }.toList()
            if (v.isEmpty()) return@filter false
            val q = squash(it.s("quote"))
            // A quote is accepted only if it appears verbatim after squashing and contains every
            // value number once commas are removed.
            if (q.isNotEmpty() && evAll.contains(q) && v.all { x -> q.replace(",","").contains(x) }) return@filter true
            val ent = squash(it.s("entity")).take(4)
            val entSrc = squash(it.s("entity_in_source")).take(4)
            if (ent.isEmpty() && entSrc.isEmpty()) return@filter false
            // When the quote check fails, every value number must occur somewhere in the
            // comma-free, squashed evidence within 120 characters of the entity's first four
            // characters. The match is by substring, so "12" also matches inside "3120".
            v.all { x -> Regex(Regex.escape(x)).findAll(evNoComma).any { m ->
                val w = evNoComma.substring(max(0, m.range.first - 120), min(evNoComma.length, m.range.last + 120))
                (ent.isNotEmpty() && w.contains(ent)) || (entSrc.isNotEmpty() && w.contains(entSrc))
            } }
        }
        println("[AIA-NUM] 값표: 조각 ${chunks.size}개, 행 ${raw.size}개 중 근거 확인 ${kept.size}개, 분석 표 ${tbl.size}칸")
        // 표 팩트를 앞에 둠
        return tbl + kept.map { Fact(it.s("entity"), it.s("metric"), it.s("period"), it.s("value"), it.s("status")) }
    }

    /** 섹션별 값표: refs(섹션ID, 청크본문)마다 수치표를 뽑아 섹션ID별로 묶음. */
    suspend fun buildFactsByRef(refs: List<Pair<String, String>>, llm: suspend (String, String, Int, String) -> String, system: String, lang: String, concurrency: Int): Map<String, List<Fact>> {
        val sem = kotlinx.coroutines.sync.Semaphore(concurrency)
        return coroutineScope {
            // Facts for a repeated ref are merged, in refs order.
            refs.mapIndexed { i, (ref, text) ->
                async { ref to sem.withPermit { results(llm(system, text, i, lang)) }.map { Fact(it.s("entity"), it.s("metric"), it.s("period"), it.s("value"), it.s("status")) } }
            }.awaitAll().groupBy({ it.first }, { it.second }).mapValues { (_, lists) -> lists.flatten() }
        }
    }
}
