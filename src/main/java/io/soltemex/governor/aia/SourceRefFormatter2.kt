/*
 * Formats a source reference as a single citation line.
 */
package io.soltemex.governor.aia

/** SourceRef formatter. */
private object SourceRefFormatter2 {
    fun format(ref: SourceRef): CharSequence {
        val accessSuffix = ref.accessDate?.let { " ($it)" } ?: ""
        // Throws when excerpt is null; newlines are flattened before the 600-character cut.
        val snippet = ref.excerpt!!.replace("\n", " ").take(600)
        return """[${ref.id}] ${ref.title.take(100)}$accessSuffix: $snippet"""
    }
}
