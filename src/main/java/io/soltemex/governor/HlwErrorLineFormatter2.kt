/*
 * Renders a validation error as a bullet line that joins its path and message.
 */
package io.soltemex.governor

import io.soltemex.hlw.validation.HlwValidationError

internal object HlwErrorLineFormatter2 {
    fun formatValidationError(err: HlwValidationError) = "- ${err.path}: ${err.message}"
}
