package io.soltemex.plugins.ssh

/**
 * SshCommandValidator — 구문 유효성 검증 + 이스케이프 안티패턴 경고
 *
 * Pipeline 초기 검증 게이트.
 * SshCommandParser의 파싱 결과를 분석하여 안전성 경고를 발생시킨다.
 *
 * 핵심 검출 대상:
 * 1. 깨진 명령 구조 (quote 불일치, pipe 대상 없음 등)
 * 2. 셸 이스케이프 안티패턴 (sudo sh -c + '\'' 패턴)
 */
class SshCommandValidator(
    private val parser: SshCommandParser
) {

    /**
     * 검증 오류
     */
    data class ValidationError(
        val type: ErrorType,
        val position: Int?,
        val message: String
    )

    /**
     * 오류 유형
     */
    enum class ErrorType {
        UNMATCHED_SINGLE_QUOTE,
        UNMATCHED_DOUBLE_QUOTE,
        UNMATCHED_BACKTICK,
        UNCLOSED_HEREDOC,
        UNCLOSED_PARENTHESIS,
        UNTERMINATED_ESCAPE,
        NESTED_QUOTE_CONFLICT,     // ', ", ` 가 잘못 중첩
        PIPE_TO_NOTHING,           // 파이프 뒤에 명령어 없음
        REDIRECT_NO_TARGET,        // 리디렉트 대상 없음
        EMPTY_COMMAND
    }

    /**
     * 검증 결과
     */
    data class ValidationResult(
        val valid: Boolean,
        val errors: List<ValidationError>,
        val warnings: List<String>
    )

    /**
     * 명령어 구문 검증
     *
     * @param command 원본 명령어
     * @return 검증 결과
     */
    fun validate(command: String): ValidationResult {
        /**
         * The command is trimmed before parsing, so any position in a quote error is measured from
         * the trimmed string, not the original.
         */
        val trimmed = command.trim()
        if (trimmed.isEmpty()) {
            return ValidationResult(
                false,
                listOf(ValidationError(ErrorType.EMPTY_COMMAND, 0, "Empty command")),
                emptyList()
            )
        }

        val result = parser.parse(trimmed)
        return validateParseResult(result)
    }

    /**
     * 파싱 결과에서 직접 검증
     */
    fun validateParseResult(result: SshCommandParser.ParseResult): ValidationResult {
        val errors = mutableListOf<ValidationError>()
        val warnings = mutableListOf<String>()

        // This method is public and can receive a ParseResult directly, so the empty check is
        // repeated here. It returns before any structural check runs.
        if (result.rawInput.trim().isEmpty()) {
            errors.add(ValidationError(ErrorType.EMPTY_COMMAND, 0, "Empty command"))
            return ValidationResult(false, errors, warnings)
        }

        // 1. Quote 균형 검사
        if (!result.quoteBalanced) {
            for (qe in result.quoteErrors) {
                // Any expected character other than the four listed maps to
                // UNMATCHED_SINGLE_QUOTE, so every quote error reported by the parser yields
                // exactly one ValidationError.
                val type = when (qe.expected) {
                    '\'' -> ErrorType.UNMATCHED_SINGLE_QUOTE
                    '"'  -> ErrorType.UNMATCHED_DOUBLE_QUOTE
                    '`'  -> ErrorType.UNMATCHED_BACKTICK
                    '\\' -> ErrorType.UNTERMINATED_ESCAPE
                    else -> ErrorType.UNMATCHED_SINGLE_QUOTE
                }
                errors.add(ValidationError(type, qe.position, qe.message))
            }
        }

        // 2. 괄호 균형 검사
        if (!result.parenBalanced) {
            // The parser exposes only a flag for this, so no position is available.
            errors.add(ValidationError(
                ErrorType.UNCLOSED_PARENTHESIS,
                null,
                "Unbalanced parentheses"
            ))
        }

        // 3. Heredoc 종료 검사
        if (!result.heredocsClosed) {
            errors.add(ValidationError(
                ErrorType.UNCLOSED_HEREDOC,
                null,
                "Unclosed heredoc"
            ))
        }

        // 4. 파이프/리디렉트 구조 검사
        val tokens = result.tokens
        if (tokens.isNotEmpty()) {
            // 전체 파이프 시퀀스의 마지막 토큰 확인
            val lastToken = tokens.last()
            // Only the final token is inspected here. A trailing "&&" or "||" adds only a warning,
            // so the result can still be valid.
            if (lastToken is SshCommandParser.ShellToken.Operator) {
                when (lastToken.op) {
                    ">", ">>" -> errors.add(ValidationError(
                        ErrorType.REDIRECT_NO_TARGET,
                        null,
                        "Redirect with no target file"
                    ))
                    "|" -> errors.add(ValidationError(
                        ErrorType.PIPE_TO_NOTHING,
                        null,
                        "Trailing pipe with no following command"
                    ))
                    "&&", "||" -> warnings.add("Trailing logical operator: ${lastToken.op}")
                }
            }

            // 빈 파이프 세그먼트 검사 (연속 파이프: cmd | | cmd2)
            var prevWasOperator = false
            // Any operator sets prevWasOperator, so a "|" right after "&&" or another "|" counts
            // as an empty segment. For example, "a | | b" gives tokens a, |, |, b and exactly one
            // error.
            for (token in tokens) {
                if (token is SshCommandParser.ShellToken.Operator && token.op == "|") {
                    if (prevWasOperator) {
                        errors.add(ValidationError(
                            ErrorType.PIPE_TO_NOTHING,
                            null,
                            "Empty pipe segment"
                        ))
                    }
                    prevWasOperator = true
                } else if (token is SshCommandParser.ShellToken.Operator) {
                    prevWasOperator = true
                } else {
                    prevWasOperator = false
                }
            }
        }

        // === 경고 발생 ===

        // 5. 셸 이스케이프 패턴 경고
        if (result.containsShellEscapes) {
            warnings.add(
                "Command contains context-sensitive escape patterns ('\\''). " +
                "These are valid in command-line context but break when extracted. " +
                "Recommend WHOLE_BASE64 strategy."
            )
        }

        // 6. sudo sh -c + 이스케이프 = 특별 경고 (가장 위험한 패턴)
        if (result.hasSudoShC && result.containsShellEscapes) {
            // This warning is added on top of the general escape warning above, so this case
            // always produces two warnings.
            warnings.add(
                "sudo sh -c wrapper with shell escapes detected. " +
                "Inner command extraction is PROHIBITED — use whole-command base64."
            )
        }

        // Only errors decide validity. Warnings never make a result invalid.
        return ValidationResult(
            valid = errors.isEmpty(),
            errors = errors,
            warnings = warnings
        )
    }

    /**
     * 빠른 구문 검사 (파이프라인 초기 게이트용)
     *
     * @param command 원본 명령어
     * @return true면 구문 유효, false면 심각한 구문 오류
     */
    fun quickCheck(command: String): Boolean {
        val trimmed = command.trim()
        // Only quote balance is checked here. Parentheses, heredocs and pipe or redirect structure
        // are ignored, so true here does not guarantee that validate passes.
        if (trimmed.isEmpty()) return false

        // 빠른 quote 균형 검사만 수행
        return parser.isQuoteBalanced(trimmed)
    }
}
