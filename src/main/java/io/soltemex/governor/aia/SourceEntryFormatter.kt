/*
 * Formats a registry entry as one line: bracketed id, fact text, a dash, the source, then the
 * bracketed category.
 */
package io.soltemex.governor.aia

internal object SourceEntryFormatter {
    fun formatSourceEntry(entry: FactRegistry.Entry): CharSequence {
        return "[${entry.id}] ${entry.fact.text()} — ${entry.fact.source()} [${entry.fact.category()}]"
    }
}
