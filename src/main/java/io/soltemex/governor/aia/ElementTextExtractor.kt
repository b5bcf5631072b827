/*
 * Function object that returns a jsoup element's combined text.
 */
package io.soltemex.governor.aia

import org.jsoup.nodes.Element

internal object ElementTextExtractor : (Element) -> CharSequence {
    override fun invoke(element: Element): CharSequence = element.text()
}
