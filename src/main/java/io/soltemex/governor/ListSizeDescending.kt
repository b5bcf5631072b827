/*
 * Key selector giving the size of the list in each pair's second slot.
 */
package io.soltemex.governor

private val listSizeDescending: (
                        Pair<*, List<*>>
                    ) -> Int = { (_, v) -> v.size }
