package io.soltemex.governor.aia

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

object NumericCheck {

    /**
     * Weights: each shared number scores 2, the entity in the sentence's own text 2 (else anywhere
     * in the present text 1), and a matching year adds 1 only when a number or entity already
     * matched. E.g. one shared number, own entity and a year give 2+2+1 = 5.
     */
    private fun pairScore(present: Set<String>, own: String, ys: Set<String>, ns: Set<String>, f: Fact): Int {
        val shared = f.nums.count { it in ns }
        val entHit = f.ent in present
        // The length of at least 2 keeps a one-character entity from matching almost any sentence.
        val entOwn = f.ent.length >= 2 && own.contains(f.ent)
        val yearHit = ys.isNotEmpty() && (yearsOf(f.value) + yearsOf(f.period)).any { it in ys }
        val base = shared * 2 +
            (if (entOwn) 2 else if (entHit) 1 else 0) +
            (if (yearHit && (shared > 0 || entHit)) 1 else 0)
        // A sentence with no numbers can still rank a fact whose value holds one of its years.
        val bonus = if (ns.isEmpty() && yearHit && yearsOf(f.value).any { it in ys }) 2 else 0
        return base + bonus
    }

    private fun factBlock(
        pairs: Map<Int, Pair<List<Fact>, List<String>>>,
        facts: List<Fact>,
        ents: List<String>,
        derived: List<Derived>,
        sentence: Sentence,
        extra: String = ""
    ): String {
        // Precomputed pairs are used when present; otherwise they are computed here.
        val (c, d) = pairs[sentence.id] ?: pair(sentence, facts, ents, derived)
        val fl = c.joinToString("\n") { "  • ${it.line}" }.ifBlank { "  (no matching facts)" }
        val hint = if (isBlankCellRow(sentence.text)) {
            "\n  [table] This table row has a cell left as '-'. If the facts give this entity's value for that column, the row is wrong (blank cell)."
        } else {
            ""
        }
        val derivedPart = if (d.isEmpty()) {
            ""
        } else {
            "\n" + d.joinToString("\n") { "  $it" }
        }
        return "### id ${sentence.id}\nHeading: ${sentence.head.take(150)}\nPrevious sentence: ${sentence.prev.take(300)}\nSentence: ${sentence.text}\nFacts:\n" +
            fl + derivedPart + hint + extra
    }

    // A failed call yields an empty response, which parses to no results.
    private suspend fun judgeBatch(
        sem: Semaphore,
        llm: suspend (String, String, Int, String) -> String,
        judgeSystem: String,
        authHead: String,
        pairs: Map<Int, Pair<List<Fact>, List<String>>>,
        facts: List<Fact>,
        ents: List<String>,
        derived: List<Derived>,
        batch: List<Sentence>,
        tag: String = "AIA_NUM_JUDGE"
    ): List<JsonObject> {
        // Any failure, including one while waiting for the permit, becomes the empty response.
        val resp = runCatching {
            sem.withPermit {
                val s = authHead + batch.joinToString("\n\n") { sentence ->
                    factBlock(pairs, facts, ents, derived, sentence)
                }
                llm(judgeSystem, s, 5000, tag)
            }
        }.getOrDefault("")
        return results(resp)
    }

    private fun judgeAllTake(sents: List<Sentence>, m: HashMap<Int, Pair<String, String>>, rs: List<JsonObject>) {
        for (r in rs) {
            // The id may arrive as a JSON number or as a numeric string; ids outside the sentence
            // list are dropped.
            val id = (r["id"] as? JsonPrimitive)?.intOrNull
                ?: (r["id"] as? JsonPrimitive)?.contentOrNull?.trim()?.toIntOrNull()
                ?: continue
            if (id in 0 until sents.size) {
                m[id] = s(r, "verdict") to s(r, "problem")
            }
        }
    }

    private suspend fun judgeAll(
        sem: Semaphore,
        llm: suspend (String, String, Int, String) -> String,
        judgeSystem: String,
        authHead: String,
        pairs: Map<Int, Pair<List<Fact>, List<String>>>,
        facts: List<Fact>,
        ents: List<String>,
        derived: List<Derived>,
        sents: List<Sentence>,
        order: List<Sentence>
    ): HashMap<Int, Pair<String, String>> {
        val m = HashMap<Int, Pair<String, String>>()
        // Each sentence is judged alone; the semaphore bounds how many calls run at once.
        for (rs in coroutineScope {
            order.map { sentence ->
                async { judgeBatch(sem, llm, judgeSystem, authHead, pairs, facts, ents, derived, listOf(sentence)) }
            }.awaitAll()
        }) {
            judgeAllTake(sents, m, rs)
        }
        // Sentences without a verdict are judged once more.
        val missing = order.filter { it.id !in m }
        if (missing.isEmpty()) return m
        // Sentences still missing after this second pass stay absent from the result.
        for (rs in coroutineScope {
            missing.map { sentence ->
                async { judgeBatch(sem, llm, judgeSystem, authHead, pairs, facts, ents, derived, listOf(sentence)) }
            }.awaitAll()
        }) {
            judgeAllTake(sents, m, rs)
        }
        return m
    }

    // Hangul syllables, hiragana or katakana.
    private fun containsCjk(t: String): Boolean =
        t.any { it in '\uac00' until '\ud7a4' || it in '\u3040' until '\u3100' }
}
