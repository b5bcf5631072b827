/*
 * Walks the text line by line, tracking whether it is inside a fence, and replaces each qualifying
 * bare JSON line outside a fence with a fenced block.
 */
package io.soltemex.governor

/**
 * 응답 텍스트에서 코드블록 밖에 있는 raw `[{"path": "..." ...}]` JSON 줄을 ` ```filepreview ` 코드블록으로 감쌈.
 */
private fun wrapBareFilePreview(text: String): String {
    val lines = text.split("\n")
    val out = ArrayList<String>(lines.size)
    var inCodeBlock = false
    for (line in lines) {
        val trimmed = line.trim()
        // Any line starting with three backticks toggles the fence state, so an unclosed fence
        // leaves every later line untouched.
        if (trimmed.startsWith("```")) {
            inCodeBlock = !inCodeBlock
            out += line
            continue
        }
        // The trimmed line must be one bracketed object starting with a non-empty "path" key. For
        // example, [{"path": "a.kt"}] matches, and the trimmed form drops the original
        // indentation.
        if (!inCodeBlock && trimmed.matches(Regex("^\\[\\s*\\{\\s*\"path\"\\s*:\\s*\"[^\"]+\"[^\\]]*\\}\\s*]$"))) {
            out += "```filepreview"
            out += trimmed
            out += "```"
        } else {
            out += line
        }
    }
    return out.joinToString("\n")
}
