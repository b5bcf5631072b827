/*
 * Renders a validation error as one bullet line: dash, path, colon, then message.
 */
package io.soltemex.governor

import io.soltemex.hlw.validation.HlwValidationError

internal object ErrorMessageLineFormatter {
    fun formatValidationError(err: HlwValidationError) = "- ${err.path}: ${err.message}"
}
