/*
 * Models a parse outcome as one of three cases: a built workflow, a failure message with an
 * optional cause, or a list of validation errors.
 */
package io.soltemex.hlw.parser

import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.validation.HlwValidationError

sealed class HlwParseResult {
    data class Success(val workflow: HlwWorkflow) : HlwParseResult()
    data class ParseError(val message: String, val cause: Throwable? = null) : HlwParseResult()
    data class ValidationError(val errors: List<HlwValidationError>) : HlwParseResult()
}

/** The v2 name of [HlwParseResult]. */
typealias ParseResult = HlwParseResult
