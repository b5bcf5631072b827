package io.soltemex.plugins.ssh

import java.util.Base64

/**
 * SSH Command Normalizer — 명령 정규화 (identity / wholeBase64 / heredocConvert)
 *
 * 정책:
 * - WHOLE_BASE64가 1차 권장 전략
 * - QUOTE_SIMPLIFY: escapes 없지만 복잡 quoting
 * - HEREDOC_CONVERT: 파일 I/O를 base64로 변환
 * - IDENTITY: 단순 명령
 */
class SshCommandNormalizer(private val parser: SshCommandParser) {

    /**
     * 정규화 전략
     */
    enum class NormalizationStrategy {
        /** 명령 변경 없음 (이미 안전한 명령) */
        IDENTITY,

        /** 전체 명령 base64 처리 */
        WHOLE_BASE64,

        /** quoting 단순화 (escapes 없지만 복잡) */
        QUOTE_SIMPLIFY,

        /** 파일 I/O heredoc/tee 패턴 → base64 변환 */
        HEREDOC_CONVERT
    }

    /**
     * 정규화 결과
     */
    data class NormalizationResult(
        /** 정규화된 명령 */
        val normalizedCommand: String,
        /** 적용된 전략 */
        val strategy: NormalizationStrategy,
        /** 변환 로그 (진단용) */
        val transformations: List<String>,
        /** 원본 명령 (참조용) */
        val originalCommand: String
    )

    /**
     * 메인 정규화 로직
     *
     * 우선순위:
     * 1. `'\''` or `'"'"'` 포함 → WHOLE_BASE64
     * 2. sudo sh -c 래퍼 → WHOLE_BASE64 (보안 위험)
     * 3. 복잡 quoting (>6 transitions) → WHOLE_BASE64
     * 4. 복잡 inline 필터 (>4 quotes) → WHOLE_BASE64
     * 5. 단순 명령 → IDENTITY
     */
    fun normalize(command: String, hasSudo: Boolean): NormalizationResult {
        val transformations = mutableListOf<String>()
        /**
         * Shell escapes are checked before the sudo sh -c wrapper, so an escaped wrapped command
         * is logged under Rule 1 and never reaches Rule 2.
         */
        val parseResult = parser.parse(command)

        // ---- Rule 1: Shell escape → WHOLE_BASE64 ----
        if (parseResult.containsShellEscapes) {
            transformations.add("Detected '\\'' shell escapes → WHOLE_BASE64 (no extraction)")
            // Every branch of this method returns the input unchanged as normalizedCommand; only
            // the strategy and the log line tell the branches apart.
            return NormalizationResult(
                normalizedCommand = command,
                strategy = NormalizationStrategy.WHOLE_BASE64,
                transformations = transformations,
                originalCommand = command
            )
        }

        // ---- Rule 2: sudo sh -c wrapper → WHOLE_BASE64 ----
        if (parseResult.hasSudoShC) {
            val shcInfo = parser.detectSudoShCWrapper(command)
            if (shcInfo != null && shcInfo.containsShellEscapes) {
                transformations.add("sudo sh -c with escapes → WHOLE_BASE64")
                return NormalizationResult(
                    normalizedCommand = command,
                    strategy = NormalizationStrategy.WHOLE_BASE64,
                    transformations = transformations,
                    originalCommand = command
                )
            }
            // Even without escapes, sudo sh -c is security-risky
            transformations.add("sudo sh -c wrapper → WHOLE_BASE64 (safety)")
            // With or without escapes, a sudo sh -c command gets the same strategy; only the log
            // line differs.
            return NormalizationResult(
                normalizedCommand = command,
                strategy = NormalizationStrategy.WHOLE_BASE64,
                transformations = transformations,
                originalCommand = command
            )
        }

        // ---- Rule 3: 복잡 quoting → WHOLE_BASE64 ----
        val quoteTransitions = countQuoteTransitions(command)
        /**
         * Opening and closing quotes each count, so 6 allows three quoted spans: `echo 'a' "b"
         * 'c'` gives 6 and stays IDENTITY, while a fourth span gives 8.
         */
        if (quoteTransitions > 6) {
            transformations.add("Complex quoting ($quoteTransitions transitions) → WHOLE_BASE64")
            return NormalizationResult(
                normalizedCommand = command,
                strategy = NormalizationStrategy.WHOLE_BASE64,
                transformations = transformations,
                originalCommand = command
            )
        }

        // ---- Rule 4: 복잡 inline 필터 → WHOLE_BASE64 ----
        if (hasComplexInlineFilter(command)) {
            transformations.add("Complex inline awk/sed → WHOLE_BASE64")
            return NormalizationResult(
                normalizedCommand = command,
                strategy = NormalizationStrategy.WHOLE_BASE64,
                transformations = transformations,
                originalCommand = command
            )
        }

        // ---- Default: IDENTITY ----
        transformations.add("Simple command → IDENTITY")
        return NormalizationResult(
            normalizedCommand = command,
            strategy = NormalizationStrategy.IDENTITY,
            transformations = transformations,
            originalCommand = command
        )
    }

    /**
     * 파일 쓰기 명령 정규화 (heredoc, tee, redirect)
     *
     * 패턴:
     * - `tee /path > /dev/null <<EOF ... EOF`
     * - `cat <<EOF > /path ... EOF`
     * - `printf ... | tee /path > /dev/null`
     *
     * 반환: 변환된 경우 NormalizationResult, 변환 불필요(소량) 시 null
     *
     * printf/echo/heredoc 내용 기준:
     * - 60자 이하 + 개행 없음 → 변환 안 함 (단순 명령으로 충분)
     * - 60자 초과 또는 개행 포함 → base64 변환
     */
    fun normalizeFileWrite(parseResult: SshCommandParser.ParseResult): NormalizationResult? {
        val command = parseResult.rawInput
        val tokens = parseResult.tokens

        // tee, redirect, heredoc 패턴 확인
        val words = tokens.filterIsInstance<SshCommandParser.ShellToken.Word>().map { it.value }
        val hasTee = words.any { it == "tee" }
        val hasRedirect = tokens.any { it is SshCommandParser.ShellToken.Operator && (it.op == ">" || it.op == ">>") }
        val hasHeredoc = tokens.any { it is SshCommandParser.ShellToken.HereDoc }

        // Null means no rewrite. It is returned here when there is no tee, > or >> and no heredoc,
        // and also later when content is short or no target path is found.
        if (!hasTee && !hasRedirect && !hasHeredoc) return null

        // heredoc 내용 추출 시도
        for ((idx, token) in tokens.withIndex()) {
            if (token is SshCommandParser.ShellToken.HereDoc) {
                val content = token.body

                // 짧은 단일 행 heredoc → 변환 안 함 (60자 이하)
                if (content.length <= 60 && !content.contains('\n')) {
                    // A short heredoc is skipped rather than returned from, so a later heredoc in
                    // the same command can still be converted.
                    continue
                }
                // The tee search starts at the first token, so a tee before or after the heredoc
                // is matched.
                val targetPath = findTeeTarget(tokens, 0)
                if (targetPath != null) {
                    // Standard base64 output uses only letters, digits, +, / and =, so it cannot
                    // close the single quotes it is placed in. Kotlin's toByteArray encodes as
                    // UTF-8.
                    val b64 = Base64.getEncoder().encodeToString(content.toByteArray())
                    // A sudo word anywhere in the command, not only before tee, adds the prefix.
                    // -A makes sudo use an askpass helper instead of the terminal.
                    val sudoPrefix = if (words.any { it == "sudo" }) "sudo -A " else ""
                    // Likewise, any -a word in the command is taken as tee's append flag.
                    val appendFlag = if (words.any { it == "-a" }) "-a " else ""
                    val rewritten = "echo '$b64' | base64 -d | ${sudoPrefix}tee ${appendFlag}${targetPath} > /dev/null && echo '[written] $targetPath'"
                    return NormalizationResult(
                        normalizedCommand = rewritten,
                        strategy = NormalizationStrategy.HEREDOC_CONVERT,
                        transformations = listOf("Heredoc file write → base64 tee: $targetPath"),
                        originalCommand = command
                    )
                }
            }
        }

        // tee with content on left — 파이프 앞 printf/echo 명령의 내용 확인
        if (hasTee) {
            val pipeIdx = tokens.indexOfFirst {
                it is SshCommandParser.ShellToken.Operator && it.op == "|"
            }
            // -1 means there is no pipe, and 0 means a pipe with nothing before it; neither has
            // content to extract.
            if (pipeIdx > 0) {
                // 파이프 앞 토큰에서 실제 내용 문자열 추출
                val preWords = tokens.subList(0, pipeIdx)
                    .filterIsInstance<SshCommandParser.ShellToken.Word>()
                    .map { it.value }
                // printf/echo 명령어 이름 제거 → 실제 내용 텍스트 확인
                val contentWords = preWords.filter { it !in listOf("printf", "echo", "sudo") && !it.startsWith("-") }
                if (contentWords.isNotEmpty()) {
                    // Separate words are rejoined with single spaces, so the original spacing
                    // between them is not kept.
                    val content = contentWords.joinToString(" ")
                    // 60자 이하 단일 행이면 변환 안 함
                    if (content.length <= 60 && !content.contains("\\n") && !content.contains('\n')) {
                        // A literal backslash-n counts as multi-line because printf expands it.
                        // Returning null here ends the method.
                        return null
                    }
                    val targetPath = findTeeTarget(tokens, pipeIdx)
                    if (targetPath != null) {
                        // printf 이스케이프 시퀀스를 실제 개행/특수문자로 변환
                        val unescaped = unescapePrintfSequences(content)
                        val b64 = Base64.getEncoder().encodeToString(unescaped.toByteArray())
                        val sudoPrefix = if (words.any { it == "sudo" }) "sudo -A " else ""
                        val appendFlag = if (words.any { it == "-a" }) "-a " else ""
                        val rewritten = "echo '$b64' | base64 -d | ${sudoPrefix}tee ${appendFlag}${targetPath} > /dev/null && echo '[written] $targetPath'"
                        return NormalizationResult(
                            normalizedCommand = rewritten,
                            strategy = NormalizationStrategy.HEREDOC_CONVERT,
                            transformations = listOf("Long printf|tee → base64 tee: $targetPath"),
                            originalCommand = command
                        )
                    }
                }
            }
        }

        return null
    }

    /**
     * Raw `'\''` 또는 `'"'"'` 패턴 검출
     */
    fun containsContextSensitiveEscapes(input: String): Boolean {
        // Raw pattern 1: '\''
        if (input.contains("'\\''")) return true

        // Raw pattern 2: '"'"'
        if (input.contains("'\"'\"'")) return true

        // Both patterns are the usual ways to put a single quote inside a single-quoted shell
        // string: close the string, add the quote, then reopen.
        return false
    }

    /**
     * Quote 경계 전환 카운트
     */
    private fun countQuoteTransitions(input: String): Int {
        var count = 0
        var inSingle = false
        var inDouble = false

        var i = 0
        while (i < input.length) {
            val c = input[i]

            // A quote of the other kind inside an open span is literal and not counted, so
            // `"it's"` counts 2, not 3.
            if (c == '\'' && !inDouble) {
                count++
                inSingle = !inSingle
            } else if (c == '"' && !inSingle) {
                count++
                inDouble = !inDouble
            }
            i++
        }

        return count
    }

    /**
     * 복잡 inline awk/sed 검출
     *
     * 조건: awk/sed/perl 키워드 + 많은 quote
     */
    private fun hasComplexInlineFilter(command: String): Boolean {
        val lower = command.lowercase()
        val hasInlineFilter = lower.contains("awk ") || lower.contains("awk\t") ||
                              lower.contains("sed ") || lower.contains("sed\t") ||
                              lower.contains("perl ") || lower.contains("perl\t")

        if (!hasInlineFilter) return false

        // 복잡도 평가: ' 와 " 갯수
        val quoteChars = command.count { it == '\'' || it == '"' }
        // Quotes of both kinds are counted, including ones nested in the other kind. `awk '{print
        // $1}'` has 2, and three quoted spans give 6 and pass.
        return quoteChars > 4
    }

    /**
     * 토큰에서 tee 명령의 대상 경로 찾기
     */
    private fun findTeeTarget(tokens: List<SshCommandParser.ShellToken>, afterIndex: Int): String? {
        // tee 이후의 첫 번째 Word (경로)
        var foundTee = false
        for (i in afterIndex until tokens.size) {
            val token = tokens[i]
            if (token is SshCommandParser.ShellToken.Word && token.value == "tee") {
                foundTee = true
            } else if (foundTee && token is SshCommandParser.ShellToken.Word) {
                // 경로일 수 있는 word
                if (!token.value.startsWith("-") && (token.value.startsWith("/") || token.value.startsWith("~"))) {
                    // Only absolute or ~-prefixed paths are accepted, so a relative tee target
                    // yields null and no rewrite.
                    return token.value
                }
            }
        }
        return null
    }

    /**
     * printf 이스케이프 시퀀스를 실제 문자로 변환
     * \n → newline, \t → tab, \\ → backslash, \' → ', \" → "
     */
    private fun unescapePrintfSequences(input: String): String {
        // Only these five sequences are handled; others such as \r or % formats pass through as
        // written.
        // One pass, so an escaped backslash followed by n stays a backslash and an n.
        return Regex("""\\([nt\\'"])""").replace(input) { m ->
            when (val e = m.groupValues[1]) { "n" -> "\n"; "t" -> "\t"; else -> e }
        }
    }
}
