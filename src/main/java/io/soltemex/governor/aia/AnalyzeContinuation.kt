package io.soltemex.governor.aia

internal class AnalyzeContinuation(
    private val `this$0`: AiaDocumentEditor
) {

            /**
             * Calls resolveAssets with null as the second argument and returns its result
             * unchanged.
             */
            suspend fun invoke(): Any? {
                return AiaDocumentEditor.resolveAssets(
                    `this$0`,
                    null
                )
            }
        }
