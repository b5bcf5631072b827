package io.soltemex.governor.aia

class SourceLineFormatter(private val map: Map<String, SourceRef>) : (String) -> CharSequence {
    override fun invoke(
        id: String,
    ): CharSequence {
        val s = map[id]!!
        val header = "[$id] ${s.title.take(120)}${s.published?.let { " (published $it)" } ?: ""}"
        val body = listOfNotNull(
            s.excerpt?.takeIf { it.isNotBlank() },
            s.pageText?.let { "Page text: $it" },
        ).joinToString("\n").take(3000)
        // The newline is always present, even when the body is empty.
        return "$header\n$body"
    }
}
