package io.soltemex.governor

import io.soltemex.hlw.validation.HlwValidationError2

/**
 * Formats a validation error as a `- {path}: {message}` line.
 */
private object ValidationErrorLineFormatterTwo : (HlwValidationError2) -> CharSequence {
    fun formatError(error: HlwValidationError2): CharSequence {
        return "- ${error.path}: ${error.message}"
    }

    override fun invoke(error: HlwValidationError2): CharSequence = formatError(error)
}
