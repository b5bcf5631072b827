package io.soltemex.governor.aia

/**
 * Replaces bold markdown markers: **text** -> <strong>text</strong>
 */
private val replaceBold = { s: String ->
    s.replace(Regex("""\*\*([^*<>\n]{1,120})\*\*"""), "<strong>$1</strong>")
}
