package io.soltemex.governor.aia

import org.jsoup.nodes.Element

/**
 * 요소의 텍스트를 꺼내는 매핑 람다.
 */
internal object ElementTextMapper : (Element) -> CharSequence {
    /**
     * Jsoup text() gives the combined, whitespace-normalised text of the element and its
     * descendants.
     */
    override fun invoke(element: Element): CharSequence = element.text()
}
