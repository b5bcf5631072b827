package io.soltemex.governor.aia

import org.jsoup.nodes.Element

// First 60 characters of an element's text.
private object HeadingTextLambda {
    /**
     * Shorter text is returned whole; take counts UTF-16 chars, not code points.
     */
    fun textPreview(it: Element): CharSequence = it.text().take(60)
}
