/*
 * Assigns an effective risk level and warning messages to one SwissKnifeOp call by inspecting its
 * string parameters. analyze starts from the op's own riskLevel, then branches on the op: shell
 * commands are matched against the regex list, and file paths are prefix-checked against the
 * sensitive path list. Shell and write/edit matches set the level to HIGH, while read-side matches
 * only add a warning. The object holds no mutable state, so each call is independent.
 */
package io.soltemex.execution.impl.swissknife

import io.soltemex.execution.RiskLevel

/**
 * SwissKnifeRiskAnalyzer — 위험도 판정기
 * SRP: 파라미터 분석하여 위험도 판정만 함
 */
object SwissKnifeRiskAnalyzer {

    // 위험 패턴
    private val DESTRUCTIVE_PATTERNS = listOf(
        Regex("""\brm\s+(-[rRf]+|--recursive|--force)"""),           // rm -rf
        Regex("""\brmdir\b"""),                                        // rmdir
        Regex("""\bmkfs\b"""),                                         // mkfs
        Regex("""\bdd\s+"""),                                          // dd
        Regex("""\b(shutdown|reboot|poweroff|halt)\b"""),             // 시스템 제어
        Regex("""\bkill\s+-9\b"""),                                   // kill -9
        Regex("""\bkillall\b"""),                                      // killall
        Regex("""\bchmod\s+(-R|--recursive)"""),                       // chmod -R
        Regex("""\bchown\s+(-R|--recursive)"""),                       // chown -R
        Regex(""":(\s*)\{"""),                                         // fork bomb
        Regex(""">\s*/dev/sd[a-z]"""),                                 // 디스크 직접 쓰기
        Regex("""\| *sh\b"""),                                         // pipe to sh
        Regex("""\| *bash\b"""),                                       // pipe to bash
        Regex("""curl.*\|.*sh"""),                                     // curl pipe sh
        Regex("""wget.*\|.*sh"""),                                     // wget pipe sh
    )

    // 민감한 경로
    private val SENSITIVE_PATHS = listOf(
        "/etc/passwd",
        "/etc/shadow",
        "/etc/sudoers",
        "/etc/ssh/",
        "/root/",
        "~/.ssh/",
        "/proc/",
        "/sys/",
        "/boot/",
        "/dev/",
    )

    /**
     * 파라미터를 분석하여 위험도 판정
     */
    fun analyze(op: SwissKnifeOp, params: Map<String, String>): RiskAnalysisResult {
        val warnings = mutableListOf<String>()
        // Starts at the op's base level and is overwritten with HIGH only when a shell pattern or
        // a write/edit path check matches.
        var effectiveLevel = op.riskLevel

        when (op) {
            SwissKnifeOp.SHELL -> {
                // A missing command becomes an empty string, which no pattern matches, so the base
                // level is kept.
                val command = params["command"] ?: ""
                // Every pattern is tested without stopping at the first hit, so "curl x | sh" adds
                // two warnings: one for the pipe to sh and one for curl piped to sh.
                DESTRUCTIVE_PATTERNS.forEach { pattern ->
                    if (pattern.containsMatchIn(command)) {
                        effectiveLevel = RiskLevel.HIGH
                        warnings.add("Destructive pattern detected: ${pattern.pattern}")
                    }
                }
            }

            SwissKnifeOp.FILE_WRITE, SwissKnifeOp.FILE_EDIT -> {
                // The "path" key wins over "file" when both are present.
                val path = params["path"] ?: params["file"] ?: ""
                // This is a plain string-prefix test, so "/etc/ssh/sshd_config" matches through
                // "/etc/ssh/".
                if (SENSITIVE_PATHS.any { path.startsWith(it) }) {
                    effectiveLevel = RiskLevel.HIGH
                    warnings.add("Sensitive path: $path")
                }
            }

            SwissKnifeOp.FILE_READ, SwissKnifeOp.FILE_FIND, SwissKnifeOp.CONTENT_SEARCH -> {
                // Read-side ops consult only the "path" key, not "file".
                val path = params["path"] ?: ""
                // A match here adds a warning but leaves effectiveLevel unchanged.
                if (SENSITIVE_PATHS.any { path.startsWith(it) }) {
                    warnings.add("Reading from sensitive path: $path")
                }
            }

            else -> { /* 다른 op는 기본 위험도 유지 */ }
        }

        return RiskAnalysisResult(
            effectiveLevel = effectiveLevel,
            warnings = warnings
        )
    }

    /**
     * When no check matched, warnings is empty and effectiveLevel equals the op's base level.
     */
    data class RiskAnalysisResult(
        val effectiveLevel: RiskLevel,
        val warnings: List<String>
    )
}
