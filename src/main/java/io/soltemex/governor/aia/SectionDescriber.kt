/*
 * Renders "id: heading", taking the heading from the first h2 or h3, capped at 80 characters.
 */
package io.soltemex.governor.aia

import org.jsoup.nodes.Element

internal object SectionDescriber : (Element) -> CharSequence {
    override fun invoke(s: Element) = "${s.id()}: ${s.selectFirst("h2, h3")?.text()?.take(80) ?: ""}"
}
