/*
 * Formats an indexed chapter as a one-based numbered line of title and detail, leaving out the
 * score.
 */
package io.soltemex.governor.aia

object ItemFormatter {
    fun formatItem(value: IndexedValue<Pair<SectionRunner.ChapterRecord, Double>>): CharSequence =
        "${value.index + 1}. ${value.value.first.title} ${value.value.first.detail}"
}
