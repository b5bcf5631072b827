/*
 * Takes a raw command string through parsing and validation and, depending on the outcome, returns
 * either the repair engine's output or a normalized, possibly rewritten and syntax-checked
 * command. Validation decides the first branch: invalid input never reaches normalization or
 * simulation. Valid input is normalized, may be rewritten for file writes, and is then checked
 * with bash syntax simulation when the simulator asks for it. Every repair works on the original
 * command string, never on the normalized one. A single log list gathers one tagged line per step
 * and goes back with every result.
 */
package io.soltemex.plugins.ssh

/**
 * SshCommandPipeline — SSH 커맨드 통합 파이프라인
 *
 * 파싱, 검증, 정규화, 시뮬레이션, 복구 단계를 하나의 흐름으로 통합한다.
 */
class SshCommandPipeline(
    private val parser: SshCommandParser,
    private val normalizer: SshCommandNormalizer,
    private val validator: SshCommandValidator,
    private val simulator: SshCommandSimulator,
    private val repairEngine: SshCommandRepairEngine
) {

    /**
     * SSH 커맨드를 파이프라인으로 처리
     *
     * Flow:
     * 1. Parse
     * 2. Validate
     * 3. If invalid → Repair → return repaired command
     * 4. Normalize
     * 5. Simulate if needed
     * 6. If simulation fails → Repair the original command → return it
     * 7. Return final command
     */
    fun process(command: String, hasSudo: Boolean): PipelineResult {
        // Each step appends a tagged line here, and every return path hands this list back, so its
        // entries show which steps actually ran.
        val log = mutableListOf<String>()

        // Step 1: Parse
        val parseResult = parser.parse(command)
        log.add("[PARSE] balanced=${parseResult.quoteBalanced} paren=${parseResult.parenBalanced} " +
                "heredoc=${parseResult.heredocsClosed} sudoShC=${parseResult.hasSudoShC} " +
                "escapes=${parseResult.containsShellEscapes}")

        // Step 2: Validate
        val validation = validator.validateParseResult(parseResult)
        log.add("[VALIDATE] valid=${validation.valid} errors=${validation.errors.size} " +
                "warnings=${validation.warnings.size}")

        // Step 3: If invalid → classify and repair
        if (!validation.valid) {
            // sudo sh -c with unbalanced quotes: skip repair, pass through as-is
            if (parseResult.hasSudoShC && !parseResult.quoteBalanced) {
                // With sudo sh -c and unbalanced quotes, the untouched command comes back without
                // any repair attempt, and both pass flags are false.
                log.add("[TRUNCATED-SHC] sudoShC=true + unbalanced → skip repair, pass through")
                return PipelineResult(
                    finalCommand = command,
                    originalCommand = command,
                    wasRepaired = false,
                    repairStrategy = null,
                    validationPassed = false,
                    simulationPassed = false,
                    pipelineLog = log
                )
            }

            // No simulation has run at this point, so classification relies on validation alone.
            val errorClass = repairEngine.classifyError(validation, null)
            log.add("[REPAIR-NEEDED] errorClass=$errorClass")

            val repairResult = repairEngine.repair(command, errorClass)
            log.add("[REPAIR] repaired=${repairResult.repaired} strategy=${repairResult.strategy} " +
                    "attempts=${repairResult.attempts.size}")

            // The repaired command is returned even when repairResult.repaired is false, and
            // wasRepaired reports that flag as it is.
            return PipelineResult(
                finalCommand = repairResult.repairedCommand,
                originalCommand = command,
                wasRepaired = repairResult.repaired,
                repairStrategy = repairResult.strategy.name,
                validationPassed = false,
                simulationPassed = false,
                pipelineLog = log
            )
        }

        // Step 4: Normalize
        val normalized = normalizer.normalize(command, hasSudo)
        log.add("[NORMALIZE] strategy=${normalized.strategy} transforms=${normalized.transformations.size}")

        // Step 4b: Check for file write → rewrite to base64 tee
        var finalCommand = normalized.normalizedCommand
        // The file-write rewrite is tried only when normalization changed nothing; a non-null
        // result replaces the normalized command.
        if (normalized.strategy == SshCommandNormalizer.NormalizationStrategy.IDENTITY) {
            // The rewrite is built from the parse result of the original command, not from the
            // normalized string.
            val fileWriteResult = normalizer.normalizeFileWrite(parseResult)
            if (fileWriteResult != null) {
                finalCommand = fileWriteResult.normalizedCommand
                log.add("[FILE-WRITE] Rewritten to base64 tee")
            }
        }

        // Step 5: Simulate if needed
        var simulationPassed = true
        // The check runs on the command after normalization and rewriting. A short command with no
        // quotes, heredoc or sh -c is skipped, so simulationPassed stays true.
        if (simulator.shouldSimulate(finalCommand)) {
            val simResult = simulator.simulate(finalCommand)
            log.add("[SIMULATE] valid=${simResult.syntaxValid} exit=${simResult.exitCode}" +
                    if (simResult.errorType != null) " error=${simResult.errorType}" else "")

            if (!simResult.syntaxValid) {
                simulationPassed = false
                // Here classification receives both the passed validation and the failed
                // simulation result.
                val errorClass = repairEngine.classifyError(validation, simResult)
                log.add("[SIM-REPAIR-NEEDED] errorClass=$errorClass")

                // Repair the original command
                val repairResult = repairEngine.repair(command, errorClass)
                log.add("[SIM-REPAIR] repaired=${repairResult.repaired} strategy=${repairResult.strategy}")

                // Unlike the validation-failure path, wasRepaired is always true here, and
                // validationPassed is true because this branch is reached only after validation
                // passed.
                return PipelineResult(
                    finalCommand = repairResult.repairedCommand,
                    originalCommand = command,
                    wasRepaired = true,
                    repairStrategy = repairResult.strategy.name,
                    validationPassed = true,
                    simulationPassed = false,
                    pipelineLog = log
                )
            }
        } else {
            log.add("[SIMULATE] skipped (simple command)")
        }

        // Step 6: Return (no repair needed)
        return PipelineResult(
            finalCommand = finalCommand,
            originalCommand = command,
            wasRepaired = false,
            repairStrategy = null,
            validationPassed = true,
            simulationPassed = simulationPassed,
            pipelineLog = log
        )
    }

    /**
     * pipelineLog holds the step lines gathered during process, and repairStrategy is null
     * whenever no repair ran.
     */
    data class PipelineResult(
        val finalCommand: String,
        val originalCommand: String,
        val wasRepaired: Boolean,
        val repairStrategy: String?,
        val validationPassed: Boolean,
        val simulationPassed: Boolean,
        val pipelineLog: List<String>
    )
}
