package io.soltemex.governor

import io.soltemex.hlw.validation.HlwValidationError2

/**
 * Formats a validation error as a `- {path}: {message}` line.
 */
private object ValidationErrorLineFormatterOne : (HlwValidationError2) -> CharSequence {
    /**
     * Path and message are interpolated as-is, with no escaping or trimming.
     */
    fun formatError(error: HlwValidationError2): CharSequence {
        return "- ${error.path}: ${error.message}"
    }

    /**
     * Implements the function type so the object can be passed directly as a `joinToString`
     * transform.
     */
    override fun invoke(error: HlwValidationError2): CharSequence = formatError(error)
}
