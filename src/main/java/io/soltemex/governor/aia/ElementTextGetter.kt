package io.soltemex.governor.aia

import org.jsoup.nodes.Element

/** Helper: get element's combined text, including its descendants */
internal object ElementTextGetter {
    /**
     * jsoup text() normalizes whitespace and trims, so line breaks are lost.
     */
    fun Element.getText(): String = text()
}
