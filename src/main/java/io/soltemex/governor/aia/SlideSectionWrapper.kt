package io.soltemex.governor.aia

import kotlin.text.MatchResult

/**
 * Adds the "slide" class to a section unless its class list already contains "slide".
 */
internal object SlideSectionWrapper {
    /**
     * Group 2 holds the attributes after the class and is kept as is.
     */
    fun wrapSlideSection(match: MatchResult): CharSequence {
        val cls = match.groupValues[1]
        // This is a substring test, so a class like "slideshow" also counts as already present.
        return if (cls.contains("slide")) {
            match.value
        } else {
            "<section class=\"slide $cls\"${match.groupValues[2]}>"
        }
    }
}
