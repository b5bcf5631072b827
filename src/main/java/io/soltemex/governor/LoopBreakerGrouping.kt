/*
 * Wraps an iterable as a Grouping keyed by each element itself; for example, eachCount() over [a,
 * b, a] gives {a=2, b=1}.
 */
package io.soltemex.governor

import kotlin.collections.Grouping

private class LoopBreakerGrouping<T>(val src: Iterable<T>) : Grouping<T, T> by
  (src.groupingBy { it }) {
  override fun keyOf(element: T): T {
    return element
  }

  // Each call starts a new iteration of src, so the grouping can be folded again whenever src
  // allows repeated iteration.
  override fun sourceIterator(): Iterator<T> {
    return src.iterator()
  }
}
