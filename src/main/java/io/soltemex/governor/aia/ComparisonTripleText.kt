/*
 * Defines a file-private shorthand that yields the element's normalized text through jsoup.
 */
package io.soltemex.governor.aia

import org.jsoup.nodes.Element

private fun Element.plain(): String = text()
