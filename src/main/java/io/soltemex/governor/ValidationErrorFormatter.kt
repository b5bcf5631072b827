/*
 * Formats a validation error as a single bullet line of the form "- path: message".
 */
package io.soltemex.governor

import io.soltemex.hlw.validation.HlwValidationError2

private object ValidationErrorFormatter : Function1<HlwValidationError2, CharSequence> {
  override fun invoke(error: HlwValidationError2): CharSequence = "- ${error.path}: ${error.message}"
}
