package io.soltemex.hlw.parser

import io.soltemex.hlw.model.HlwWorkflow
import io.soltemex.hlw.validation.HlwValidationError2

// ═══════════════════════════════════════════════════════════════
// Parse Result
// ═══════════════════════════════════════════════════════════════

/**
 * 파싱 결과
 */
sealed class ParseResult {

    /**
     * 파싱 성공 + 검증 성공
     */
    data class Success(
        val workflow: HlwWorkflow
    ) : ParseResult()

    /**
     * 파싱 실패
     */
    data class ParseError(
        val message: String,
        val cause: Throwable? = null
    ) : ParseResult()

    /**
     * 검증 실패
     */
    data class ValidationError(
        val errors: List<HlwValidationError2>
    ) : ParseResult()
}
