/*
 * Formats one validation error as "- path: message" for a bulleted error list.
 */
package io.soltemex.governor

import io.soltemex.hlw.validation.HlwValidationError

internal object ErrorMessageLineFormatter2 {
    fun formatValidationError(err: HlwValidationError) = "- ${err.path}: ${err.message}"
}
