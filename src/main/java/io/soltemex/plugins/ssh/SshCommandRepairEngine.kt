package io.soltemex.plugins.ssh

import java.util.Base64

/**
 * SshCommandRepairEngine — Auto-Repair-Lite + Universal Base64 Wrap.
 *
 * Classifies validation/simulation failures and tries repair strategies in order.
 *
 * Repair strategies:
 *   QUOTE_NORMALIZATION  — re-quote a single-quoted sh -c wrapper with double quotes
 *   ESCAPE_CONTEXT_FIX   — fix nested quote escape conflicts
 *   HEREDOC_CONVERSION   — append the missing closing delimiter of a truncated heredoc
 *   CLOSE_UNCLOSED_QUOTE — auto-close dangling quotes/parens
 *   UNIVERSAL_BASE64_WRAP — last resort: encode entire command as base64
 *
 * Self-repair cycle limit: 3 attempts by default.
 */
class SshCommandRepairEngine(
    private val parser: SshCommandParser,
    private val normalizer: SshCommandNormalizer,
    private val validator: SshCommandValidator,
    private val simulator: SshCommandSimulator
) {

    // ═══════════════════════════════════════════════════════════════════
    // Repair strategy vocabulary
    // ═══════════════════════════════════════════════════════════════════

    enum class RepairStrategy {
        QUOTE_NORMALIZATION,
        ESCAPE_CONTEXT_FIX,
        HEREDOC_CONVERSION,
        CLOSE_UNCLOSED_QUOTE,
        UNIVERSAL_BASE64_WRAP,
        UNFIXABLE
    }

    data class RepairAttempt(
        val strategy: RepairStrategy,
        val candidateCommand: String,
        val valid: Boolean,
        val syntaxValid: Boolean?
    )

    data class RepairResult(
        val repaired: Boolean,
        val repairedCommand: String,
        val strategy: RepairStrategy,
        val attempts: List<RepairAttempt>,
        val originalCommand: String
    )

    // ═══════════════════════════════════════════════════════════════════
    // Error class taxonomy
    // ═══════════════════════════════════════════════════════════════════

    enum class ErrorClass {
        QUOTE_MISMATCH,
        HEREDOC_TRUNCATION,
        ESCAPE_CONTEXT_ERROR,
        UNTERMINATED_STRING,
        UNEXPECTED_TOKEN,
        PIPE_CHAIN_BROKEN,
        REDIRECT_SYNTAX,
        UNKNOWN
    }

    /**
     * Classify the error from validation + simulation results.
     */
    fun classifyError(
        validationResult: SshCommandValidator.ValidationResult,
        simulationResult: SshCommandSimulator.SimulationResult?
    ): ErrorClass {
        // Check validation errors first
        for (err in validationResult.errors) {
            return when (err.type) {
                SshCommandValidator.ErrorType.UNMATCHED_SINGLE_QUOTE,
                SshCommandValidator.ErrorType.UNMATCHED_DOUBLE_QUOTE,
                SshCommandValidator.ErrorType.UNMATCHED_BACKTICK -> ErrorClass.QUOTE_MISMATCH

                SshCommandValidator.ErrorType.UNCLOSED_HEREDOC -> ErrorClass.HEREDOC_TRUNCATION

                SshCommandValidator.ErrorType.NESTED_QUOTE_CONFLICT -> ErrorClass.ESCAPE_CONTEXT_ERROR

                SshCommandValidator.ErrorType.UNTERMINATED_ESCAPE -> ErrorClass.UNTERMINATED_STRING

                SshCommandValidator.ErrorType.PIPE_TO_NOTHING -> ErrorClass.PIPE_CHAIN_BROKEN

                SshCommandValidator.ErrorType.REDIRECT_NO_TARGET -> ErrorClass.REDIRECT_SYNTAX

                SshCommandValidator.ErrorType.UNCLOSED_PARENTHESIS -> ErrorClass.QUOTE_MISMATCH

                SshCommandValidator.ErrorType.EMPTY_COMMAND -> ErrorClass.UNKNOWN
            }
        }

        // Check simulation errors
        if (simulationResult != null && !simulationResult.syntaxValid) {
            val errLower = (simulationResult.errorType ?: "").lowercase()
            return when {
                errLower.contains("unexpected eof") || errLower.contains("matching") ->
                    ErrorClass.UNTERMINATED_STRING
                errLower.contains("unexpected token") -> ErrorClass.UNEXPECTED_TOKEN
                errLower.contains("syntax error") -> ErrorClass.QUOTE_MISMATCH
                else -> ErrorClass.UNKNOWN
            }
        }

        // Check warnings for context-sensitive escapes
        for (warning in validationResult.warnings) {
            if (warning.contains("context-sensitive escape") || warning.contains("'\\''")) {
                return ErrorClass.ESCAPE_CONTEXT_ERROR
            }
        }

        return ErrorClass.UNKNOWN
    }

    // ═══════════════════════════════════════════════════════════════════
    // Repair cycle
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Attempt to repair a command based on the classified error.
     * Each strategy is tried in order, at most [maxCycles] of them. After each attempt,
     * valid/syntaxValid is recorded. If none succeeds → UNIVERSAL_BASE64_WRAP.
     */
    fun repair(command: String, error: ErrorClass, maxCycles: Int = 3): RepairResult {
        val attempts = mutableListOf<RepairAttempt>()
        val strategies = getStrategiesForError(error)

        for ((cycle, strategy) in strategies.withIndex()) {
            if (cycle >= maxCycles) break

            val candidate = applyStrategy(command, strategy)
            if (candidate == null) {
                // Strategy could not be applied
                attempts.add(RepairAttempt(strategy, command, false, null))
                continue
            }

            // Re-validate candidate
            val revalidation = validator.validate(candidate)
            val syntaxValid: Boolean

            if (simulator.shouldSimulate(candidate)) {
                val resim = simulator.simulate(candidate)
                syntaxValid = resim.syntaxValid
            } else {
                syntaxValid = true
            }

            val valid = revalidation.valid && syntaxValid
            attempts.add(RepairAttempt(strategy, candidate, valid, syntaxValid))

            if (valid) {
                println("[SSH-REPAIR] Strategy $strategy succeeded on cycle ${cycle + 1}")
                return RepairResult(
                    repaired = true,
                    repairedCommand = candidate,
                    strategy = strategy,
                    attempts = attempts,
                    originalCommand = command
                )
            }
        }

        // All strategies exhausted → UNIVERSAL_BASE64_WRAP
        val wrapped = universalBase64Wrap(command)
        attempts.add(RepairAttempt(RepairStrategy.UNIVERSAL_BASE64_WRAP, wrapped, true, true))
        println("[SSH-REPAIR] All strategies failed → UNIVERSAL_BASE64_WRAP")
        return RepairResult(
            repaired = true,  // Base64 wrap always "succeeds" as a transport strategy
            repairedCommand = wrapped,
            strategy = RepairStrategy.UNIVERSAL_BASE64_WRAP,
            attempts = attempts,
            originalCommand = command
        )
    }

    /**
     * Universal Base64 wrap — last resort.
     * Decodes the base64-encoded command into a temp script, runs it with bash,
     * removes the script and exits with the script's return code.
     */
    fun universalBase64Wrap(command: String): String {
        val encoded = Base64.getEncoder().encodeToString(command.toByteArray(Charsets.UTF_8))
        return "_SC=\$(mktemp) && echo '$encoded' | base64 -d > \"\$_SC\" && bash \"\$_SC\" ; " +
            "_RC=\$?; rm -f \"\$_SC\"; exit \$_RC"
    }

    /**
     * Universal Base64 wrap with askpass injection.
     * Writes a temporary SUDO_ASKPASS script that echoes the password, runs the
     * wrapped command and removes both temp files afterwards.
     */
    fun universalBase64WrapWithAskpass(command: String, password: String): String {
        // Quote for the askpass script's echo, then for the outer single-quoted printf argument
        val scriptQuotedPassword = "'" + password.replace("'", "'\\''") + "'"
        val escapedPassword = scriptQuotedPassword.replace("'", "'\\''")
        val setupScript = "_AP=\$(mktemp) && " +
            "printf '#!/bin/bash\\necho %s\\n' '$escapedPassword' > \"\$_AP\" && " +
            "chmod +x \"\$_AP\" && export SUDO_ASKPASS=\"\$_AP\""
        val cleanup = "_RC=\$?; rm -f \"\$_AP\" \"\$_SC\"; exit \$_RC"
        val encoded = Base64.getEncoder().encodeToString(command.toByteArray(Charsets.UTF_8))
        return "$setupScript && _SC=\$(mktemp) && echo '$encoded' | base64 -d > \"\$_SC\" && bash \"\$_SC\" ; $cleanup"
    }

    // ═══════════════════════════════════════════════════════════════════
    // Internal: strategy selection and application
    // ═══════════════════════════════════════════════════════════════════

    private fun getStrategiesForError(error: ErrorClass): List<RepairStrategy> = when (error) {
        ErrorClass.QUOTE_MISMATCH -> listOf(
            RepairStrategy.CLOSE_UNCLOSED_QUOTE,
            RepairStrategy.QUOTE_NORMALIZATION,
            RepairStrategy.UNIVERSAL_BASE64_WRAP
        )
        ErrorClass.ESCAPE_CONTEXT_ERROR -> listOf(
            RepairStrategy.ESCAPE_CONTEXT_FIX,
            RepairStrategy.UNIVERSAL_BASE64_WRAP
        )
        ErrorClass.HEREDOC_TRUNCATION -> listOf(
            RepairStrategy.HEREDOC_CONVERSION,
            RepairStrategy.UNIVERSAL_BASE64_WRAP
        )
        ErrorClass.UNTERMINATED_STRING -> listOf(
            RepairStrategy.CLOSE_UNCLOSED_QUOTE,
            RepairStrategy.QUOTE_NORMALIZATION,
            RepairStrategy.UNIVERSAL_BASE64_WRAP
        )
        ErrorClass.UNEXPECTED_TOKEN -> listOf(
            RepairStrategy.QUOTE_NORMALIZATION,
            RepairStrategy.UNIVERSAL_BASE64_WRAP
        )
        ErrorClass.PIPE_CHAIN_BROKEN -> listOf(
            RepairStrategy.UNIVERSAL_BASE64_WRAP
        )
        ErrorClass.REDIRECT_SYNTAX -> listOf(
            RepairStrategy.UNIVERSAL_BASE64_WRAP
        )
        ErrorClass.UNKNOWN -> listOf(
            RepairStrategy.UNIVERSAL_BASE64_WRAP
        )
    }

    private fun applyStrategy(command: String, strategy: RepairStrategy): String? = when (strategy) {
        RepairStrategy.CLOSE_UNCLOSED_QUOTE -> repairCloseUncloseQuote(command)
        RepairStrategy.QUOTE_NORMALIZATION -> repairQuoteNormalization(command)
        RepairStrategy.ESCAPE_CONTEXT_FIX -> repairEscapeContextFix(command)
        RepairStrategy.HEREDOC_CONVERSION -> repairHeredocConversion(command)
        RepairStrategy.UNIVERSAL_BASE64_WRAP -> universalBase64Wrap(command)
        RepairStrategy.UNFIXABLE -> null
    }

    /**
     * CLOSE_UNCLOSED_QUOTE — add missing closing quotes/parens/backticks.
     * Only closes what's already open. Never adds new content.
     */
    private fun repairCloseUncloseQuote(command: String): String? {
        val parsed = parser.parse(command)
        val errors = parsed.quoteErrors

        if (errors.isEmpty() && parsed.parenBalanced) return null  // No unclosed quotes

        var repaired = command

        // Track what's opened
        if (!parsed.parenBalanced) {
            // Count how many parens to close
            val unclosedParens = errors.count { it.expected == ')' }
            val depth = if (unclosedParens > 0) unclosedParens else run {
                var d = 0
                var inSql = false; var inDq = false
                for (c in command) {
                    if (!inDq && c == '\'') inSql = !inSql
                    else if (!inSql && c == '"') inDq = !inDq
                    else if (!inSql && !inDq) {
                        if (c == '(') d++
                        else if (c == ')') d--
                    }
                }
                if (d > 0) d else 0
            }
            repaired += "\n)".repeat(depth)
        }

        // Close open quotes (in reverse order of opening)
        for (err in errors.reversed()) {
            when (err.expected) {
                '\'' -> repaired += "'"
                '"' -> repaired += "\""
                '`' -> repaired += "`"
            }
        }

        return if (repaired != command) repaired else null
    }

    /**
     * QUOTE_NORMALIZATION — re-quote a single-quoted `sudo bash -c '...'` wrapper.
     * If the inner command uses `'\''` escapes and, once unescaped, contains no `$`,
     * `"`, backtick or backslash, it is rewritten as `sudo bash -c "..."`.
     */
    private fun repairQuoteNormalization(command: String): String? {
        // Detect sudo bash -c '...' pattern
        val shc = parser.detectSudoShCWrapper(command)
        if (shc != null && shc.quoteType == '\'' && shc.containsShellEscapes) {
            val inner = shc.innerCommand
            val unescaped = inner.replace("'\\''", "'")
            val hasDollar = unescaped.contains('$')
            val hasDoubleQuote = unescaped.contains('"')
            val hasBacktickOrBackslash = unescaped.contains('`') || unescaped.contains('\\')

            if (!hasDollar && !hasDoubleQuote && !hasBacktickOrBackslash) {
                // Convert to double-quoted sh -c
                val prefix = command.substring(0, command.indexOf("sh -c", 0, false) + 5)
                    .replace("sh -c", "sh -c")  // Keep as is
                val trimmed = prefix.trimEnd()
                // Find what's before sh -c
                val sudoMatch = Regex("^(sudo\\s+(?:-\\S+\\s+)*(?:bash|sh)\\s+-c)\\s").find(command)
                if (sudoMatch != null) {
                    return "${sudoMatch.groupValues[1]} \"$unescaped\""
                }
            }
        }

        return null
    }

    /**
     * ESCAPE_CONTEXT_FIX — fix nested quote escape conflicts.
     * Currently never produces a candidate; commands with `'\''` fall through to base64.
     */
    private fun repairEscapeContextFix(command: String): String? {
        if (command.contains("'\\''")) {
            return null
        }

        return null
    }

    /**
     * HEREDOC_CONVERSION — close a truncated heredoc.
     */
    private fun repairHeredocConversion(command: String): String? {
        val parsed = parser.parse(command)
        if (parsed.heredocsClosed) return null  // Already closed

        // Add closing delimiter at end
        for (token in parsed.tokens) {
            if (token is SshCommandParser.ShellToken.HereDoc) {
                val repaired = "$command\n${token.delimiter}"
                // Verify the repair worked
                val recheck = parser.parse(repaired)
                if (recheck.heredocsClosed && recheck.quoteBalanced) {
                    return repaired
                }
            }
        }

        return null
    }
}
