/*
 * Renders a group as its item's label followed by that item's evidence excerpts, sorted by the
 * pair's second number and joined by lines holding an ellipsis.
 */
package io.soltemex.governor

private class EvidenceGroupFormatter(private val labels: Map<Int, String>, private val evidence: List<Triple<Pair<Int, Int>, String, Int>>) : Function1<Triple<Int, String, Boolean>, CharSequence> {
  override fun invoke(p1: Triple<Int, String, Boolean>): CharSequence {
      val group = p1
      val itemIdx = group.first
      // With no label the text starts with an empty line and then the separator.
      val header = labels.getOrDefault(itemIdx, "")
      val excerpts = evidence.filter {
         val (itemIndex) = it.first
         itemIndex == itemIdx
      }.sortedBy {
         val chapterIndex = it.first.second
         chapterIndex
      }.map<Triple<Pair<Int, Int>, String, Int>, String>{
         it.second
      }
      return (listOf(header) + excerpts).joinToString("\n…\n")
    }
}
