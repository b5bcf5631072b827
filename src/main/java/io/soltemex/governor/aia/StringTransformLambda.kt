package io.soltemex.governor.aia

/**
 * Lambda: String → string transformed by the editor.
 */
private class StringTransformLambda(private val editor: AiaDocumentEditor) {
    /**
     * Applies normalizeUrl with the editor given at construction.
     */
    fun transform(url: String): String = AiaDocumentEditor.normalizeUrl(editor, url)
}
