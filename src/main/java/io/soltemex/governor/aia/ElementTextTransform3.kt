/*
 * Gives the whitespace-normalized text of a jsoup Element, including all nested child text.
 */
package io.soltemex.governor.aia

import org.jsoup.nodes.Element

private object ElementTextTransform3 : Function1<Element, CharSequence> {
    override fun invoke(element: Element): CharSequence {
        return element.text()
    }
}
