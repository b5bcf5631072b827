/*
 * Binds the four context arguments of describeSentence once, so each sentence is then formatted
 * with a single argument.
 */
package io.soltemex.governor.aia

/** Formats one sentence with its context through describeSentence. */
internal class SentenceBatchMapper(
    private val contextByLabel: Map<Int, Pair<List<SectionRunner.ChapterRecord>, List<String>>>,
    private val sources: List<SectionRunner.ChapterRecord>,
    private val originalInput: List<String>,
    private val perChapterFacts: List<FactIndex>,
) {
    /**
     * Arguments are forwarded in describeSentence's order, sentence last.
     */
    fun formatFigure(sentence: SectionRunner.Sentence): CharSequence =
        SectionRunner.describeSentence(contextByLabel, sources, originalInput, perChapterFacts, sentence)
}
