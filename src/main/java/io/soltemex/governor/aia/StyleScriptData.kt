package io.soltemex.governor.aia

import org.jsoup.nodes.Element

// style 요소의 원문 데이터(CSS 본문).
private fun Element.styleData(): String = data()
