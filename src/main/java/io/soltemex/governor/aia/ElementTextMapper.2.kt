package io.soltemex.governor.aia

import org.jsoup.nodes.Element

/**
 * jsoup's text() joins the element's and its descendants' text, whitespace-normalized.
 */
private val ElementTextMapper = fun(element: Element): CharSequence {
    return element.text()
}
