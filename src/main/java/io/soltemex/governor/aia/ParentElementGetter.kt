package io.soltemex.governor.aia

import org.jsoup.nodes.Element

/** Returns the element's parent, or null if it has none. */
internal object ParentElementGetter {
    /**
     * jsoup returns null for a root or detached element.
     */
    fun Element.parentOf(): Element? = parent()
}
