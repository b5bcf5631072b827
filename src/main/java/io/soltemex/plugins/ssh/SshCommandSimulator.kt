package io.soltemex.plugins.ssh

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * SshCommandSimulator — SSH 커맨드 시뮬레이션
 *
 * - bash -n (syntax-only) 사용
 * - 5초 타임아웃
 */
class SshCommandSimulator {

    data class SimulationResult(
        val syntaxValid: Boolean,
        val exitCode: Int,
        val errorOutput: String,
        val errorLine: Int?,
        val errorType: String?
    )

    /**
     * bash -n으로 syntax-only 검증
     *
     * 이 메서드는 받은 커맨드를 그대로 시뮬레이트만 담당.
     */
    fun simulate(command: String): SimulationResult {
        val tmpFile = File.createTempFile("ssh-sim-", ".sh")
        try {
            tmpFile.writeText(command)
            tmpFile.setReadable(true)

            // The command goes into a script file, so it needs no extra quoting to fit inside a -c
            // argument.
            val process = ProcessBuilder("bash", "-n", tmpFile.absolutePath)
                .redirectErrorStream(false)
                .start()

            // readText blocks until bash closes stderr. The 5-second wait therefore starts only
            // after the output has been read.
            val stderr = process.errorStream.bufferedReader().readText()
            val completed = process.waitFor(5, TimeUnit.SECONDS)

            if (!completed) {
                process.destroyForcibly()
                return SimulationResult(
                    syntaxValid = false,
                    exitCode = -1,
                    errorOutput = "Simulation timed out (5s)",
                    errorLine = null,
                    errorType = "timeout"
                )
            }

            val exitCode = process.exitValue()
            val (errorLine, errorType) = parseBashError(stderr)

            return SimulationResult(
                syntaxValid = exitCode == 0,
                exitCode = exitCode,
                errorOutput = stderr.take(500),
                errorLine = errorLine,
                errorType = errorType
            )
        } finally {
            // The temp file is deleted on every path, including a timeout or an exception.
            tmpFile.delete()
        }
    }

    /**
     * 래핑된 커맨드를 unwrap 없이 그대로 시뮬레이트
     */
    fun simulateWrapped(wrappedCommand: String): SimulationResult {
        return simulate(wrappedCommand)
    }

    /**
     * 시뮬레이션이 필요한지 판단
     *
     * 100자 초과, '\'' 이스케이프, heredoc(<<), 따옴표 4개 초과, sh -c / bash -c 포함 → simulate
     * 그 외 간단한 커맨드 → skip
     */
    fun shouldSimulate(command: String): Boolean {
        // Any single condition is enough. For example, echo "a" "b" 'c' has 6 quote characters,
        // which exceeds 4.
        if (command.length > 100) return true
        if (command.contains("'\\''")) return true
        if (command.contains("<<")) return true
        if (command.count { it == '\'' || it == '"' } > 4) return true
        if (command.contains("sh -c") || command.contains("bash -c")) return true
        return false
    }

    /**
     * bash -n stderr에서 에러 라인과 유형을 파싱
     *
     * 예: "bash: line 3: unexpected EOF while looking for matching `''`"
     */
    internal fun parseBashError(stderr: String): Pair<Int?, String?> {
        if (stderr.isBlank()) return null to null

        var errorLine: Int? = null
        var errorType: String? = null

        // The first line that matches any pattern decides the result, and later lines are ignored.
        for (line in stderr.lines()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue

            // "line N: message" 패턴
            val lineMatch = Regex("""line\s+(\d+):\s*(.+)""").find(trimmed)
            if (lineMatch != null) {
                errorLine = lineMatch.groupValues[1].toIntOrNull()
                errorType = lineMatch.groupValues[2].trim()
                break
            }

            // "syntax error near unexpected token" 패턴
            if (trimmed.contains("syntax error", ignoreCase = true)) {
                // This keeps the text after the first colon. With no colon the whole line is kept,
                // and if nothing follows the colon the trimmed line is used instead.
                errorType = trimmed.substringAfter(":").trim().ifEmpty { trimmed }
                break
            }

            // "unexpected EOF" 패턴
            if (trimmed.contains("unexpected EOF", ignoreCase = true)) {
                errorType = trimmed.substringAfter(":").trim().ifEmpty { trimmed }
                break
            }

            // 일반 에러
            if (trimmed.contains("error", ignoreCase = true)) {
                errorType = trimmed
                break
            }
        }

        // A line with no matching pattern leaves both values null.
        return errorLine to errorType
    }
}
