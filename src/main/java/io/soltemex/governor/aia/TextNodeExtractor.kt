/*
 * Returns a jsoup text node's whole text with its original whitespace.
 */
package io.soltemex.governor.aia

import org.jsoup.nodes.TextNode

object TextNodeExtractor {
    fun toText(node: TextNode): CharSequence = node.wholeText
}
