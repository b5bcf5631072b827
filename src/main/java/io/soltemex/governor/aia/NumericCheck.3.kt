package io.soltemex.governor.aia

import org.jsoup.nodes.Element
import org.jsoup.nodes.TextNode

object NumericCheck {
    private val trivial = Regex("""^(\d{2,4}[.\-/]\d{1,2}[.\-/]\d{1,2}\D?|[\oso]{3,})$""")
    private fun isHdrLine(l: String) = l.length > 120 && (l.count { it in "가-힣" } > 14) && ("·" in l || "서울" in l || "용역 제안" in l)
    private fun sq(s: String) = s.filter { !it.isWhitespace() && it !in ".()[]{}\"“”‘’'`,:/" }.lowercase()
    private fun squash(s: String) = s.filter { !it.isWhitespace() }.lowercase()
    /**
     * "1,200", "3.5" and "12345" are kept. "35" and "2024" are dropped.
     */
    fun sigNumsOf(t0: String): Set<String> =
        Regex("""\d[\d,]*(?:\.\d+)?""").findAll(t0).map { it.value }
            .filter { it.length >= 2 && !Regex("""^20\d{2}$""").matches(it) && ("." in it || "," in it || it.length >= 4) }.toSet()
    private fun yearsOf(t: String) = Regex("""20\d{2}""").findAll(t).map { it.value }.toSet()

    /** 점수 ≥2 AND '핵심 숫자(sig) 또는 엔티티' 공유(문장에 숫자가 없으면 연도 공유)를 구조적으로 강제. */
    private fun pair(s: Sentence, facts: List<Fact>, ents: List<String>, derived: List<Derived>): Pair<List<Fact>, List<String>> {
        val ns = sigNumsOf(s.text); val ys = yearsOf(s.text)
        // Entities may come from the heading or previous sentence. Numbers and years come only
        // from the sentence itself.
        val ctx = squash(s.head + s.prev + s.text); val own = squash(s.text)
        val present = ents.filter { ctx.contains(it) }.toSet()
        fun score(f: Fact) = ns.count { f.nums.contains(it) } + present.count { f.ent == it } + yearsOf(f.value).count { ys.contains(it) } +
                    (if (own.length >= 10 && (own.contains(squash(f.value)) || squash(f.value).contains(own))) 2 else 0)
        fun firm(f: Fact, sc: Int) = sc >= 2 && (f.nums.any { ns.contains(it) } || f.ent in present || (ns.isEmpty() && yearsOf(f.value).any { ys.contains(it) }))
        val scored = facts.map { it to score(it) }
        val committed = scored.filter { (f, sc) -> firm(f, sc) }.sortedByDescending { it.second }.take(8).map { it.first }
        // Keeps a derived item only if it shares a present entity and also either a second entity
        // or a significant number.
        val dv = derived.filter { it.ents.any { e -> present.contains(e) } && (it.ents.count { e -> present.contains(e) } >= 2 || sigNumsOf(it.text).any { n -> ns.contains(n) }) }
            .sortedByDescending { it.nums.count { n -> ns.contains(n) } }.take(4).map { it.text }
        return committed to dv
    }
    private fun plainText(el: Element): String =
        el.select("*").filter { it.tagName() !in setOf("script", "style", "sup") }.flatMap { it.textNodes() }.distinct().joinToString("") { it.text() }

    /** from→to 치환 시 교체 지점 이웃 텍스트와 to의 꼬리/머리(4~30자)가 겹쳐 '새 합성 경계'가
     *  생기는지 판정. after가 to의 꼬리로 시작하거나 before가 to의 머리로 끝나면 true. */
    fun createsOverlap(text: String, from: String, to: String): Boolean {
        val i = text.indexOf(from); if (i < 0) return false
        val after = text.substring(i + from.length).trimStart(); val before = text.substring(0, i).trimEnd()
        // 기존 from도 같은 꼬리/머리를 가졌으면 새 합성 아님
        val f = from.trim(); val t = to.trim()
        // Tries the longest overlap first. Overlaps under 4 characters never count.
        for (len in minOf(t.length, 30) downTo 4) {
            if (after.startsWith(t.takeLast(len)) && !f.endsWith(t.takeLast(len))) return true
            if (before.endsWith(t.take(len)) && !f.startsWith(t.take(len))) return true
        }
        return false
    }

    /** from→to 치환을 el의 텍스트노드에 적용. from이 한 텍스트노드 안에 있으면 그 노드만 in-place,
     *  아니면 노드들을 이어 붙인 텍스트에서 찾아 걸친 노드의 텍스트만 고쳐 인라인 태그를 보존한다.
     *  적용했으면 true, from을 찾지 못하면 false. */
    fun replaceInElement(el: Element, from: String, to: String): Boolean {
        val nodes = el.select("*").filter { it.tagName() !in setOf("script", "style", "sup") }
            .flatMap { it.textNodes() }.distinct()
        // When one node holds all of `from`, only its first occurrence is replaced.
        nodes.firstOrNull { it.wholeText.contains(from) }?.let {
            it.text(it.wholeText.replaceFirst(from, to)); return true
        }
        val sb = StringBuilder(); val starts = IntArray(nodes.size)
        for ((i, tn) in nodes.withIndex()) { starts[i] = sb.length; sb.append(tn.wholeText) }
        val pos = sb.indexOf(from); if (pos < 0) return false
        val end = pos + from.length; var first = true
        for ((i, tn) in nodes.withIndex()) {
            val ns0 = starts[i]; val ne0 = ns0 + tn.wholeText.length
            // Node i covers [ns0, ne0) in the joined text. A node touching the match only at an
            // edge is skipped.
            if (ne0 <= pos || ns0 >= end) continue          // 이 노드와 겹침 없음
            // Offsets are clamped to this node. For example, if the node spans 5..12 and the match
            // spans 8..15, then ls=3 and le=7.
            val ls = maxOf(pos, ns0) - ns0; val le = minOf(end, ne0) - ns0
            val t = tn.wholeText
            // Only the first overlapping node receives `to`. Later nodes just lose their matched
            // part, so the inline tags between them stay.
            tn.text(t.substring(0, ls) + (if (first) to else "") + t.substring(le)); first = false
        }
        return true
    }

    /** 텍스트가 빈 표 셀 노이즈(예: "text | - | - |")면 true. */
    private fun isBlankCellRow(t: String): Boolean {
        if (" | " !in t) return false
        return t.split('|').any { it.trim() in setOf("-", "–", "—") }
    }
}
