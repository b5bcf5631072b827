package io.soltemex.governor.aia

import kotlin.text.Regex

// HTML — normalize `**bold**` → `<strong>`. No-op when absent.
private object HtmlTextNormalizer {
    /**
     * Only spans of 1–120 chars without *, <, > or newline convert.
     */
    fun boldToStrong(s: String): String = Regex("\\*\\*([^*<>\\n]{1,120})\\*\\*").replace(s, "<strong>$1</strong>")
}
