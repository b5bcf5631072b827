/*
 * Exception that carries an error category, a code and an optional partial LlmResponse.
 */
package io.soltemex.execution.impl

import io.soltemex.execution.ErrorCategory

/**
 * The message is also handed to Exception, so both report the same text.
 */
class LlmProviderException(
    val category: ErrorCategory,
    val code: String,
    override val message: String,
    val partialResponse: LlmResponse? = null
) : Exception(message)
