/*
 * Suspending invoke passes the held editor and null to AiaDocumentEditor.resolveAssets, returning
 * its untyped result.
 */
package io.soltemex.governor.aia

internal class AnalyzeContinuation(
    private val editor: AiaDocumentEditor
) {

            suspend fun invoke(): Any? {
                return AiaDocumentEditor.resolveAssets(
                    editor,
                    null
                )
            }
        }
