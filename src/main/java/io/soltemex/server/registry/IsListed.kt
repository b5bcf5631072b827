/*
 * Tests whether a line exactly equals one of the held names.
 */
package io.soltemex.server.registry

private data class IsListed(private val names: MutableSet<String>) : (String) -> Boolean {
    override fun invoke(line: String): Boolean = line in names
}
