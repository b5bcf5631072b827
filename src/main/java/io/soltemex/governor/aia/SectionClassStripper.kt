package io.soltemex.governor.aia

import kotlin.text.Regex

/** Any class token starting with "section-", not preceded or followed by a word character or `-`. */
private val sectionClassStripRegex = Regex("""(?<![\w-])section-[a-z][\w-]*(?![\w-])""")

/**
 * Removes the `section-*` class tokens from the first group and prefixes `>`;
 * every other class is kept.
 */
internal object SectionClassStripper {
    fun kotlin.text.MatchResult.stripSectionClass(): String {
        // Only the tokens go, so their spaces stay, e.g. "a section-x b" becomes "a  b".
        val strippedClass = groupValues[1].replace(sectionClassStripRegex, "")
        return ">$strippedClass"
    }
}
