/*
 * Accepts a URL only when it does not appear verbatim in the given text.
 */
package io.soltemex.governor

private class UnknownUrlFilter(
    private val text: String,
) : (String) -> Boolean {
    override fun invoke(url: String): Boolean = !text.contains(url)
}
