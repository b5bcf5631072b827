/*
 * Formats each validation error as a dash, its path, a colon and its message.
 */
package io.soltemex.governor

import io.soltemex.hlw.validation.HlwValidationError

internal object HlwErrorLineFormatter3 {
    fun formatValidationError(err: HlwValidationError) = "- ${err.path}: ${err.message}"
}
