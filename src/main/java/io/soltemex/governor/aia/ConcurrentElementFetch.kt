package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import org.jsoup.nodes.Element

/**
 * Concurrently launches one deferred proofread per element.
 *
 * Given a list of elements and a semaphore, starts all per-element calls
 * concurrently and awaits them all.
 */
private class ConcurrentElementFetch(
    private val elements: List<Element>,
    private val semaphore: Semaphore,
    private val owner: AiaDocumentEditor,
    private val label: String,
    private val heading: String,
    private val context: String,
    private val flag: Boolean
) {
    /**
     * Launches every per-element call concurrently and returns the
     * list of `(element, pairs)` tuples.
     *
     * @param scope The coroutine scope used to launch the async calls.
     * @return One tuple per element with its string pairs.
     */
    suspend fun fetchAll(scope: CoroutineScope): List<Pair<Element, List<Pair<String, String>>>> {
        // Every element is launched at once in the given scope; the one semaphore instance is
        // shared by all the section calls.
        val deferreds = elements.map { sectionElement ->
            scope.async {
                // `this` is the async coroutine's own scope, not the outer one.
                SectionProofreadLambda(
                    sectionElement, semaphore, owner, label, heading, context, flag
                ).proofreadSection(this)
            }
        }
        // Results come back in element order; an empty element list yields an empty result, and
        // any failed call makes awaitAll throw.
        return deferreds.awaitAll()
    }
}
