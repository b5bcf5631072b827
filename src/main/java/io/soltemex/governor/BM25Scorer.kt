/*
 * Scores each chunk against the query with BM25. The query and every chunk are tokenized once, and
 * document frequencies are counted over all chunks. Each chunk is then returned as a copy carrying
 * its score, sorted best first.
 */
package io.soltemex.governor

import kotlin.math.ln

/**
 * BM25Scorer — Okapi BM25 ranking of document chunks against a query.
 *
 * Terms are the lowercased runs of letters and digits (any script). Each chunk gets its score in
 * [DocChunk.score]; the result is ordered by score, best first.
 */
object BM25Scorer {

    private const val K1 = 1.2
    private const val B = 0.75
    private val TOKEN = Regex("""[\p{L}\p{N}]+""")

    fun tokenize(text: String): List<String> = TOKEN.findAll(text.lowercase()).map { it.value }.toList()

    fun score(query: String, chunks: List<DocChunk>): List<DocChunk> {
        if (chunks.isEmpty()) return emptyList()
        // Query terms are deduplicated, so a word repeated in the query counts once.
        val queryTerms = tokenize(query).distinct()
        val docs = chunks.map { tokenize(it.text) }
        val avgLen = docs.sumOf { it.size }.toDouble() / docs.size
        // Document frequency of each query term.
        val df = queryTerms.associateWith { term -> docs.count { term in it } }
        val n = docs.size.toDouble()
        return chunks.mapIndexed { i, chunk ->
            val terms = docs[i]
            val tf = terms.groupingBy { it }.eachCount()
            val len = terms.size.toDouble()
            var s = 0.0
            for (term in queryTerms) {
                val f = tf[term] ?: continue
                val d = df[term] ?: 0
                // With 4 chunks and a term found in 1, idf = ln(1 + 3.5/1.5) ≈ 1.20; the 1.0
                // inside ln keeps idf positive even when every chunk holds the term.
                val idf = ln(1.0 + (n - d + 0.5) / (d + 0.5))
                s += idf * (f * (K1 + 1)) / (f + K1 * (1 - B + B * len / (if (avgLen > 0) avgLen else 1.0)))
            }
            chunk.copy(score = s)
        }.sortedByDescending { it.score }
    }
}
