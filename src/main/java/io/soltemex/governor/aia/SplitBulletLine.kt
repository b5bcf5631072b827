package io.soltemex.governor.aia

/** 항목 한 줄에 글머리표를 붙인다. */
private fun bulletLine(s: String): String = "• $s"
