package io.soltemex.governor.aia

import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * Turns an anchor id match into a link labelled with the section's h2 text,
 * falling back to the id itself when no heading is found.
 */
internal class HeadingAnchorLinker(private val html: String) : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val id = m.groupValues[1]
        // Takes the first h2 after this id, stopping at the nearest closing tag, with inner tags
        // stripped.
        val hit = Regex("id=\"$id\"[^>]*>[\\s\\S]*?<h2[^>]*>([\\s\\S]*?)</h2>").find(html)
            ?.groupValues?.get(1)?.replace(Regex("<[^>]+>"), "")
            ?.trim()
        // A heading that is blank after trimming still gives an empty label.
        return if (hit != null) "<a href=\"#$id\">$hit</a>"
        else "<a href=\"#$id\">$id</a>"
    }
}
