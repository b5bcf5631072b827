/*
 * Kinds of origin a source can have: web, wiki, academic or document.
 */
package io.soltemex.governor.aia

enum class SourceKind {
    WEB, WIKI, ACADEMIC, DOCUMENT
}
