/*
 * Runs pending through askModelLimited twice at once, in given and shuffled order, sharing one
 * semaphore, and returns both maps.
 */
package io.soltemex.governor.aia

import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

// Runs two passes concurrently: one in the original order, one in a shuffled order seeded by the list size.
suspend fun runBothPasses(
    scope: CoroutineScope,
    pending: List<Sentence>,
    semaphore: Semaphore,
    ask: suspend (String, String, Int?, String?) -> String,
    text1: String, text2: String,
    chapterMap: Map<Int, Pair<List<ChapterRecord>, List<String>>>,
    allChapters: List<ChapterRecord>,
    extraSections: List<String>,
    facts: List<FactIndex>
): Pair<HashMap<Int, Pair<String, String>>, HashMap<Int, Pair<String, String>>> {
    val resultsA = scope.async {
        SectionRunner.askModelLimited(
            semaphore, ask, text1, text2,
            chapterMap, allChapters, extraSections, facts,
            pending, pending)
    }
    // Seeding with the list size gives every list of equal length the same permutation, so reruns
    // repeat.
    val resultsB = scope.async {
        SectionRunner.askModelLimited(
            semaphore, ask, text1, text2,
            chapterMap, allChapters, extraSections, facts,
            pending, pending.shuffled(Random(pending.size.toLong())))
    }
    // Both passes already run; A is awaited first, so if it throws, B's result goes unread.
    return Pair(resultsA.await(), resultsB.await())
}
