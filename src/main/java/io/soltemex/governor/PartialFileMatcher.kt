/*
 * Predicate that is true for answers starting with "partialfile:", then fileKey, then a colon.
 */
package io.soltemex.governor

class PartialFileMatcher(
    private val fileKey: String
) : (String) -> Boolean {
    override fun invoke(answer: String): Boolean = answer.startsWith(prefix = "partialfile:$fileKey:")
}
