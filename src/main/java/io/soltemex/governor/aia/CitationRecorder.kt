/*
 * Passes s, s1 and s2 to the editor's cache under tag CITE, unless s2 equals one fixed literal.
 */
package io.soltemex.governor.aia

class CitationRecorder(private val editor: AiaDocumentEditor) {
        fun recordCitation(s: String, s1: String, s2: String) {
            if (s2 != "(\ub460)") {
                AiaDocumentEditor.storeCacheEntry(editor, "CITE", s, s1, s2)
            }
        }
    }
