/*
 * Turns every placeholder of the form U+E000, digits, U+E001 back into its saved parts entry.
 */
package io.soltemex.governor

internal class RestoreText(private val parts: List<String>) : (String) -> String {
    override fun invoke(s: String): String =
        s.replace(Regex("\ue000(\\d+)\ue001"), RestoreMatch(parts))
}
