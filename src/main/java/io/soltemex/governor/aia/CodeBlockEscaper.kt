package io.soltemex.governor.aia

/** Escapes raw < and > in the middle group while keeping existing entities intact. */
private object CodeBlockEscaper : (MatchResult) -> CharSequence {
    override fun invoke(m: MatchResult): CharSequence {
        val header = m.groupValues[1]
        val body = m.groupValues[2]
        val footer = m.groupValues[3]
        // Existing entities are parked as private-use characters first, so "&lt;" does not become
        // "&amp;lt;"; bare "&" stays unescaped.
        val escaped = body
            .replace("&lt;", "\uE001").replace("&gt;", "\uE002")
            .replace("&amp;", "\uE003")
            .replace("<", "&lt;").replace(">", "&gt;")
            .replace("\uE001", "&lt;").replace("\uE002", "&gt;")
            .replace("\uE003", "&amp;")
        return header + escaped + footer
    }
}
