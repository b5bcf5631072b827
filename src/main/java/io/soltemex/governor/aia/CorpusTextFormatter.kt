/*
 * Joins a source's title, excerpt and page text, skipping nulls, one per line.
 */
package io.soltemex.governor.aia

class CorpusTextFormatter(private val map: Map<String, SourceRef>) : (String) -> CharSequence {
    override fun invoke(
        id: String,
    ): CharSequence {
        // The id must be in the map, or this throws.
        val s = map[id]!!
        return listOfNotNull(s.title, s.excerpt, s.pageText).joinToString("\n")
    }
}
