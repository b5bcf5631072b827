/*
 * Drops sentences that copy the source text: a sentence of 25 or more trimmed characters found
 * verbatim in source, or one quoting a run of 20 or more characters that appears in source.
 */
package io.soltemex.governor

internal class RemoveEchoedSentences(private val source: String) {
    fun removeEchoedSentences(s: String): CharSequence {
        val sentences = s.split(Regex("(?<=[.!?])\\s+"))
        val kept = sentences.filter { sent ->
            val trimmed = sent.trim()
            // source 에 그대로 들어 있는 긴 문장은 제거
            if (trimmed.length >= 25 && source.contains(trimmed)) return@filter false
            val quoted = Regex("""["“'‘]([^"”'’]{20,})["”'’]""")
                .findAll(sent).map { it.groupValues[1].trim() }
            val hallucinated = quoted.any { phrase -> source.contains(phrase) }
            !hallucinated
        }
        // Kept sentences are rejoined with single spaces, so line breaks in the input are lost.
        return kept.joinToString(" ")
    }
}
