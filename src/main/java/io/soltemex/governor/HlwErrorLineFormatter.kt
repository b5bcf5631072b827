/*
 * Turns a validation error into a "- path: message" bullet line.
 */
package io.soltemex.governor

import io.soltemex.hlw.validation.HlwValidationError

internal object HlwErrorLineFormatter {
    fun formatValidationError(err: HlwValidationError) = "- ${err.path}: ${err.message}"
}
