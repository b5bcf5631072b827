package io.soltemex.plugins.ssh

/**
 * SSH Result Analyzer
 *
 * Analyzes SSH command execution results to detect whether the output contains
 * real, complete data or is partial/empty/error-driven, so that callers can warn
 * against fabricating results when commands return insufficient data.
 */
class SshResultAnalyzer {

    // ================================================================
    // Quality Level
    // ================================================================

    enum class QualityLevel {
        COMPLETE,    // all output present and valid
        PARTIAL,     // some output but likely incomplete
        EMPTY,       // command ran but output is empty
        ERROR,       // command failed (non-zero exit)
        SUSPICIOUS   // output exists but looks unreliable (error patterns, very short content)
    }

    // ================================================================
    // Command Category
    // ================================================================

    enum class CommandCategory {
        DATA_QUERY,       // ps, ls, grep, find, cat (non-config), awk, wc, head, tail, cut, sort, python
        CONFIG_READ,      // cat /etc/...
        CONFIG_WRITE,     // tee, >, redirect to system files
        SERVICE_MGMT,     // systemctl, service
        PACKAGE_MGMT,     // dnf, yum, rpm, apt
        DIAGNOSTIC,       // journalctl, dmesg, ausearch, sestatus, getsebool, last
        NETWORK,          // ss, netstat, ip, nft, iptables, tcpdump, curl
        FILE_OP,          // chmod, chown, mkdir, cp, mv, rm, sed
        UNKNOWN
    }

    // ================================================================
    // Output Characteristics (detected patterns)
    // ================================================================

    data class OutputCharacteristics(
        val lineCount: Int,
        val hasTabularData: Boolean,
        val hasErrorPatterns: Boolean,
        val hasPartialMarkers: Boolean,
        val emptyForDataCommand: Boolean,
        val onlyHeaderNoData: Boolean
    )

    // ================================================================
    // Result Quality
    // ================================================================

    data class ResultQuality(
        val level: QualityLevel,
        val warnings: List<String>,
        val commandCategory: CommandCategory,
        val characteristics: OutputCharacteristics
    )

    // ================================================================
    // Public API
    // ================================================================

    /**
     * Analyze SSH command result and determine data quality.
     *
     * @param originalCommand The command that was executed
     * @param exitCode Exit code from command execution
     * @param stdout Standard output
     * @param stderr Standard error
     * @return ResultQuality with level, warnings, and characteristics
     */
    fun analyze(originalCommand: String, exitCode: Int, stdout: String, stderr: String): ResultQuality {
        val category = categorizeCommand(originalCommand)
        val warnings = mutableListOf<String>()

        /**
         * Characteristics are computed before the exit-code check, so ERROR results still carry
         * them.
         */
        val characteristics = analyzeOutput(stdout, stderr, category)

        // Check 1: Non-zero exit code
        if (exitCode != 0) {
            // Exit status 2 from the shell usually means a usage or syntax error, so it gets its
            // own message.
            if (exitCode == 2) {
                warnings.add("Shell syntax error (exit=2). Command may have quoting issues.")
            } else {
                warnings.add("Command failed with exit=$exitCode")
            }
            // Special case: package management exiting 1 with output is treated as complete
            if (category == CommandCategory.PACKAGE_MGMT && exitCode == 1 && stdout.isNotBlank()) {
                // Package managers may exit 1 with useful output, so this is reported as COMPLETE,
                // but the exit warning stays in the list. Since the hint generator returns null
                // for COMPLETE, that warning never reaches the hint.
                return ResultQuality(QualityLevel.COMPLETE, warnings, category, characteristics)
            }
            return ResultQuality(QualityLevel.ERROR, warnings, category, characteristics)
        }

        // Check 2: Empty output for data-query commands
        if (characteristics.emptyForDataCommand) {
            warnings.add("Command succeeded (exit=0) but produced no output for a data query command.")
            return ResultQuality(QualityLevel.EMPTY, warnings, category, characteristics)
        }

        // Check 3: Output contains only headers, no data rows
        if (characteristics.onlyHeaderNoData) {
            warnings.add("Output contains header but no data rows.")
            return ResultQuality(QualityLevel.PARTIAL, warnings, category, characteristics)
        }

        // Check 4: Error patterns combined with short stdout
        if (characteristics.hasErrorPatterns && stdout.length < 50) {
            // The threshold is in characters, not lines.
            warnings.add("Stderr contains error patterns and stdout is very short.")
            return ResultQuality(QualityLevel.SUSPICIOUS, warnings, category, characteristics)
        }

        // Check 5: Very short output for file/config read
        if (category == CommandCategory.CONFIG_READ && stdout.length < 10 && stdout.isNotBlank()) {
            // A blank config read has already returned EMPTY in check 2, so this only catches 1 to
            // 9 characters of real content.
            warnings.add("Config file read returned unusually short content (<10 chars).")
            return ResultQuality(QualityLevel.SUSPICIOUS, warnings, category, characteristics)
        }

        // Check 6: Partial markers in output
        if (characteristics.hasPartialMarkers) {
            warnings.add("Output appears to be truncated or incomplete.")
            return ResultQuality(QualityLevel.PARTIAL, warnings, category, characteristics)
        }

        // All checks passed: COMPLETE
        return ResultQuality(QualityLevel.COMPLETE, warnings, category, characteristics)
    }

    /**
     * Categorize the SSH command by its primary command keyword.
     * Strips leading sudo/bash -c wrappers to match the core command.
     */
    fun categorizeCommand(command: String): CommandCategory {
        // Matching is case-insensitive, and every prefix below must be written in lowercase.
        val cmd = command.lowercase()

        // Strip leading sudo and any flags (e.g., "sudo -n") and bash -c wrappers
        val stripped = cmd
            .replace(Regex("^sudo\\s+(-\\S+\\s+)*"), "")
            .replace(Regex("^(?:bash|sh)\\s+-c\\s+['\"]?"), "")
            .trim()

        // The first matching branch wins, so order decides overlaps. "cat /etc/hosts | tee /tmp/x"
        // is CONFIG_READ, and "cat a | tee /etc/b" is DATA_QUERY, because the read branches run
        // before the tee check.
        return when {
            // CONFIG_READ / DATA_QUERY: read-only data retrieval
            stripped.startsWith("cat ") && stripped.contains("/etc/") -> CommandCategory.CONFIG_READ
            stripped.startsWith("cat ") -> CommandCategory.DATA_QUERY
            stripped.startsWith("grep ") || stripped.startsWith("egrep ") -> CommandCategory.DATA_QUERY
            stripped.startsWith("find ") -> CommandCategory.DATA_QUERY
            stripped.startsWith("awk ") || stripped.startsWith("gawk ") -> CommandCategory.DATA_QUERY
            stripped.startsWith("ps ") -> CommandCategory.DATA_QUERY
            // A bare "ls" has nothing after it once trimmed, so it falls through to UNKNOWN.
            stripped.startsWith("ls ") || stripped.startsWith("ls\n") -> CommandCategory.DATA_QUERY
            stripped.startsWith("wc ") -> CommandCategory.DATA_QUERY
            stripped.startsWith("head ") || stripped.startsWith("tail ") -> CommandCategory.DATA_QUERY
            stripped.startsWith("cut ") || stripped.startsWith("sort ") -> CommandCategory.DATA_QUERY
            // "python3" without a space also matches longer names that begin with it.
            stripped.startsWith("python3") || stripped.startsWith("python ") -> CommandCategory.DATA_QUERY

            // NETWORK
            stripped.startsWith("ss ") || stripped.startsWith("netstat ") -> CommandCategory.NETWORK
            stripped.startsWith("ip ") -> CommandCategory.NETWORK
            stripped.startsWith("nft ") || stripped.startsWith("iptables ") -> CommandCategory.NETWORK
            stripped.startsWith("tcpdump ") -> CommandCategory.NETWORK
            stripped.startsWith("curl ") || stripped.startsWith("wget ") -> CommandCategory.NETWORK

            // DIAGNOSTIC
            stripped.startsWith("journalctl ") -> CommandCategory.DIAGNOSTIC
            // There is no trailing space in this prefix, so the bare command matches, as does any
            // word starting with it.
            stripped.startsWith("dmesg") -> CommandCategory.DIAGNOSTIC
            stripped.startsWith("ausearch ") || stripped.startsWith("auditctl ") -> CommandCategory.DIAGNOSTIC
            stripped.startsWith("sestatus") || stripped.startsWith("getenforce") -> CommandCategory.DIAGNOSTIC
            stripped.startsWith("getsebool ") -> CommandCategory.DIAGNOSTIC
            stripped.startsWith("last ") || stripped.startsWith("lastb ") -> CommandCategory.DIAGNOSTIC

            // CONFIG_WRITE (checked before service mgmt so writes via tee/redirect take precedence)
            stripped.contains("tee ") -> CommandCategory.CONFIG_WRITE
            stripped.contains("> /") -> CommandCategory.CONFIG_WRITE
            stripped.startsWith("printf ") && stripped.contains("|") -> CommandCategory.CONFIG_WRITE
            stripped.startsWith("echo ") && stripped.contains("> /") -> CommandCategory.CONFIG_WRITE

            // SERVICE_MGMT
            stripped.startsWith("systemctl ") -> CommandCategory.SERVICE_MGMT
            stripped.startsWith("service ") -> CommandCategory.SERVICE_MGMT

            // PACKAGE_MGMT
            stripped.startsWith("dnf ") || stripped.startsWith("yum ") -> CommandCategory.PACKAGE_MGMT
            stripped.startsWith("rpm ") -> CommandCategory.PACKAGE_MGMT
            stripped.startsWith("apt ") || stripped.startsWith("apt-get ") -> CommandCategory.PACKAGE_MGMT

            // FILE_OP
            stripped.startsWith("chmod ") || stripped.startsWith("chown ") -> CommandCategory.FILE_OP
            stripped.startsWith("mkdir ") || stripped.startsWith("cp ") -> CommandCategory.FILE_OP
            stripped.startsWith("mv ") || stripped.startsWith("rm ") -> CommandCategory.FILE_OP
            stripped.startsWith("sed ") -> CommandCategory.FILE_OP

            else -> CommandCategory.UNKNOWN
        }
    }

    /**
     * Generate anti-fabrication hint string.
     * Returns null if quality is COMPLETE (no hint needed).
     */
    fun generateAntiFabricationHint(quality: ResultQuality): String? {
        if (quality.level == QualityLevel.COMPLETE) return null

        val sb = StringBuilder()
        sb.append("\u26A0 DATA QUALITY: ${quality.level}")

        when (quality.level) {
            QualityLevel.EMPTY -> {
                sb.append("\nThe command produced NO output. DO NOT fabricate data.")
                sb.append("\nReport that the command produced empty output, or try a different approach.")
            }
            QualityLevel.PARTIAL -> {
                sb.append("\nOnly partial data was returned. DO NOT extrapolate or invent missing data.")
                sb.append("\nReport exactly what was received.")
            }
            QualityLevel.ERROR -> {
                sb.append("\nCommand FAILED. Acknowledge the failure explicitly.")
                sb.append("\nDO NOT report successful execution or fabricate results.")
            }
            QualityLevel.SUSPICIOUS -> {
                sb.append("\nOutput may be incomplete or unreliable. Verify carefully before reporting.")
            }
            // This branch exists only so the when is exhaustive, because COMPLETE already returned
            // above.
            QualityLevel.COMPLETE -> return null
        }

        if (quality.warnings.isNotEmpty()) {
            for (w in quality.warnings) {
                sb.append("\n- $w")
            }
        }

        return sb.toString()
    }

    // ================================================================
    // Internal: Output Analysis
    // ================================================================

    private fun analyzeOutput(stdout: String, stderr: String, category: CommandCategory): OutputCharacteristics {
        // Blank lines are dropped, so lineCount counts only non-blank lines. Empty stdout gives 0.
        val lines = stdout.lines().filter { it.isNotBlank() }
        val lineCount = lines.size

        // Detect tabular data (tab-separated or pipe-delimited)
        val hasTabularData = lines.any { line ->
            val trimmed = line.trim()
            // && binds tighter than ||. A line counts if it has at least 2 tabs (three columns),
            // or if it starts with '|' and has at least 3 pipes.
            trimmed.contains('\t') && trimmed.count { it == '\t' } >= 2 ||
            // Pipe-delimited table rows
            trimmed.startsWith("|") && trimmed.count { it == '|' } >= 3
        }

        // Detect error patterns in stderr or stdout
        val errorKeywords = listOf(
            "error", "denied", "failed", "not found", "no such file",
            "cannot", "unable", "fatal", "refused", "timed out", "invalid"
        )
        // Keywords are matched case-insensitively. Stderr matches anywhere, but stdout only counts
        // when it has fewer than 5 non-blank lines, so long listings that happen to mention
        // "error" are not flagged.
        val hasErrorPatterns = errorKeywords.any { kw ->
            stderr.contains(kw, ignoreCase = true) ||
            (stdout.contains(kw, ignoreCase = true) && lineCount < 5)
        }

        // Detect partial result markers
        val hasPartialMarkers = stdout.contains("... (truncated)") ||
                stdout.endsWith("...") ||
                stdout.contains("{") && !stdout.contains("}") ||
                stdout.contains("[") && !stdout.contains("]") && lineCount > 3

        // Data query commands that return empty
        val isDataCommand = category in listOf(
            CommandCategory.DATA_QUERY,
            CommandCategory.DIAGNOSTIC,
            CommandCategory.NETWORK,
            CommandCategory.CONFIG_READ
        )
        // Whitespace-only output counts as empty. Service, package, file and write commands are
        // excluded because succeeding silently is normal for them.
        val emptyForDataCommand = isDataCommand && stdout.isBlank()

        // Only header, no data rows: first line looks like headers but no data after
        val onlyHeaderNoData = if (lineCount in 1..2 && isDataCommand) {
            val firstLine = lines.firstOrNull()?.trim() ?: ""
            // Heuristic: header contains column separators and has ALL CAPS or title-case words
            val hasColumnSeparators = firstLine.contains('\t') || firstLine.contains("  ") || firstLine.contains("|")
            // The first line is trimmed and non-blank, so splitting on whitespace yields no empty
            // words and first() cannot throw.
            val allUpperOrTitle = firstLine.split(Regex("\\s+")).all { word ->
                word.first().isUpperCase() || word.all { it.isUpperCase() || it == '_' || it == '-' }
            }
            // The range admits 2 lines, but only a single non-blank line can be header-only.
            // Example: "PID  USER  COMMAND" has a double-space separator and all-caps words, so it
            // is flagged.
            hasColumnSeparators && allUpperOrTitle && lineCount == 1
        } else false

        return OutputCharacteristics(
            lineCount = lineCount,
            hasTabularData = hasTabularData,
            hasErrorPatterns = hasErrorPatterns,
            hasPartialMarkers = hasPartialMarkers,
            emptyForDataCommand = emptyForDataCommand,
            onlyHeaderNoData = onlyHeaderNoData
        )
    }
}
