package io.soltemex.governor

/**
 * 산문 줄 — 코드 펜스/표/마크다운 헤더/빈 줄 등은 false.
 */
internal object ProseLine {
    fun isProse(s: String): Boolean {
        // Trimmed first, so indented fences, table rows and headers are also excluded.
        val trimmed = s.trim()
        return trimmed.isNotEmpty()
            && !trimmed.startsWith("```")
            && !trimmed.startsWith("|")
            && !trimmed.startsWith("#")
    }
}
