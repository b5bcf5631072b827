/*
 * Converts a jsoup Element to the text of its whole subtree, with whitespace normalized.
 */
package io.soltemex.governor.aia

import org.jsoup.nodes.Element

private object ElementTextTransform4 : Function1<Element, CharSequence> {
    override fun invoke(element: Element): CharSequence {
        return element.text()
    }
}
