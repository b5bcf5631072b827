package io.soltemex.governor.aia

import org.jsoup.nodes.Element

class NumericCheck {

    /** Extract comparable numeric facts from markdown tables. */
    fun tableFacts(text: String): List<Fact> {
        if (text.isBlank()) return emptyList()
        val out = mutableListOf<Fact>()
        val lines = text.lines(); var i = 0
        while (i < lines.size) {
            val l = lines[i].trim()
            // A table starts at a pipe line followed by a separator row of two or more dashes,
            // optionally after a leading colon.
            if (!l.startsWith("|") || i + 1 >= lines.size || !Regex("^\\|?\\s*:?-{2,}").containsMatchIn(lines[i + 1].trim())) { i++; continue }
            val header = l.trim('|').split('|').map { it.trim() }
            // The caption is the last non-blank line among the three above the header, with
            // leading #, spaces and * removed and cut to 80 characters.
            val s = lines.subList(maxOf(0, i - 3), i).lastOrNull { it.isNotBlank() }?.trim()?.trimStart('#', ' ', '*')?.take(80) ?: ""
            var j = i + 2
            while (j < lines.size && lines[j].trim().startsWith("|")) {
                val cells = lines[j].trim().trim('|').split('|').map { it.trim().replace("**", "") }
                val ent = cells.firstOrNull() ?: ""
                // The first cell names the entity, and cells beyond the header's width are
                // dropped.
                for (k in 1 until minOf(cells.size, header.size)) {
                    val v = cells[k]
                    if (v.any { it.isDigit() } && ent.isNotBlank()) out += Fact(ent, (if (s.isBlank()) "" else "$s — ") + header[k], "", v, "actual")
                }
                j++
            }
            i = j
        }
        return out
    }

    /** Split the leaf blocks of each section into numbered sentences that contain digits, with their heading and preceding sentence. */
    fun sentences(sections: List<Element>): List<Sentence> {
        val out = mutableListOf<Sentence>()
        for (sec in sections) {
            var head = sec.selectFirst("h2, h3")?.text() ?: ""
            var prev = ""
            // Keep only blocks that contain no other block element
            sec.select("p, li, tr, figcaption, h2, h3, h4").toList()
                .filter { el -> el.select("p, li, tr, figcaption").none { it !== el } }
                .forEach { el ->
                    if (el.tagName() in setOf("h2", "h3")) { head = el.text(); prev = ""; return@forEach }
                    val parts = if (el.tagName() == "tr") listOf(el.select("td, th").joinToString(" | ") { it.text() })
                    else el.text().split(Regex("(?<=[.!?\u3002])\\s+"))
                    for (p in parts) {
                        // Citation markers such as [3] or [1, 4–6] are removed before the length
                        // and digit test.
                        val t = Regex("\\s{2,}").replace(CITE.replace(p, ""), " ").trim()
                        // The index is out.size, so numbering continues across sections.
                        if (t.length >= 8 && t.any { it.isDigit() }) out += Sentence(out.size, el, head, prev, t, sec.id())
                        if (t.isNotBlank()) prev = t
                    }
                }
        }
        return out
    }

    /** Figures computed only from the given facts: rankings within a metric and period, and changes of percentage values between periods. */
    private fun derive(facts: List<Fact>): List<Derived> {
        val out = mutableListOf<Derived>()
        // Ranking per metric and period (3 or more entities)
        val g = linkedMapOf<String, LinkedHashMap<String, Pair<Fact, Double>>>()
        val vag = Regex("implied|unclear|unknown|\ubbf8\uc0c1|\ubd88\uba85|\ucd94\uc815 \uc2dc\uc810", RegexOption.IGNORE_CASE)
        // putIfAbsent keeps the first fact per entity, and periods matching vag are never ranked.
        for (f in facts) { val v = firstNum(f.value) ?: continue; if (vag.containsMatchIn(f.period)) continue; g.getOrPut("${squash(f.metric)}@${squash(f.period)}"){linkedMapOf()}.putIfAbsent(f.ent, f to v) }
        for ((_, m) in g) { if (m.size < 3) continue
        val ord = m.values.sortedByDescending { it.second }
        out += Derived(m.keys.toSet(),  "[computed] ${ord[0].first.metric} (${ord[0].first.period.ifBlank{"same period"} }) ranking, largest first (${m.size} entities in the facts): "+ord.withIndex().joinToString(" > ") { (idx, p) -> "${idx + 1}. ${p.first.ent} ${p.first.value}" }) }
        // Change of a percentage value between the first and last period per entity and metric
        val byM = linkedMapOf<Pair<String, String>, MutableList<Fact>>()
        for (f in facts) { if (!f.value.contains('%') || firstNum(f.value)==null) continue; byM.getOrPut(f.ent to squash(f.metric)){ mutableListOf() }.add(f) }
        // associateBy keeps one fact per period, the last one seen.
        for ((k, fs) in byM) { val u = fs.associateBy{it.period}.values.toList(); if (u.size < 2) continue
            val a = u.first(); val b = u.last(); val x = firstNum(a.value) ?: continue; val y = firstNum(b.value) ?: continue
            // A zero base cannot give a ratio. For example, 12% then 18% gives 1.50x and a
            // difference of +6.00 points.
            if (x==0.0) continue
            out += Derived(setOf(k.first),  "[computed] ${a.entity} ${a.metric}: ${a.period} ${a.value} → ${b.period} ${b.value} = ${"%.2f".format(y/x)}x, difference ${"%+.2f".format(y-x)} percentage points")
        }
        return out
    }

    companion object {
        private val CITE = Regex("\\[\\d+(?:\\s*[,\u2013-]\\s*\\d+)*]")
    }
}
