/*
 * Builds a sentence description through SectionRunner.describeSentence, appending a reviewer's
 * note looked up by the sentence's id.
 */
package io.soltemex.governor.aia

class NoteAppendingMapper(
    private val notes: HashMap<Int, Pair<String, String>>,
    private val factsByGroup: Map<Int, Pair<List<SectionRunner.ChapterRecord>, List<String>>>,
    private val facts: List<SectionRunner.ChapterRecord>,
    private val strings: List<String>,
    private val derived: List<SectionRunner.FactIndex>
) {
    fun formatWithNote(d: SectionRunner.Sentence): CharSequence {
        // Only the second element of the note pair is used. When the id has no entry, the label is
        // still appended, followed by an empty note.
        return SectionRunner.describeSentence(
            factsByGroup, facts, strings, derived, d,
            "\nReviewer's note: " + (notes[d.id]?.second ?: "")
        )
    }
}
