package io.soltemex.plugins.ssh

/**
 * SSH 전용 shell 명령어 파서 — Bash 인용/토크나이징 엔진.
 *
 * shell 명령어 문자열을 읽어서 구조화된 토큰 데이터로 변환한다.
 *
 * **핵심 기능**:
 * 1. 상태 기계(FSM) 기반 quote-aware 토크나이징 (NORMAL, SINGLE_QUOTED, DOUBLE_QUOTED, BACKTICK, ESCAPE_NEXT, DQ_ESCAPE, COMMENT, HEREDOC_BODY)
 * 2. escaped single quote ('\'' 패턴) 처리
 * 3. escape 문자 처리 (NORMAL과 DOUBLE_QUOTED에서 백슬래시)
 * 4. Heredoc 감지 (<<EOF, <<'EOF', <<-EOF)
 * 5. sudo sh -c / sudo bash -c 래핑 감지 + 내부 명령어 추출
 * 6. 시맨틱 분석에 사용 가능한 ShellToken 목록 출력
 */
class SshCommandParser {

    /** 값을 별도 인자로 받는 sudo 옵션 (예: -u root). */
    private val sudoValueFlags = setOf("-u", "-g", "-U", "-C", "-D", "-p", "-r", "-t", "-T")

    // ================================================================
    // Data Types
    // ================================================================

    /**
     * 파서가 생성하는 토큰 구조.
     */
    sealed class ShellToken {
        /**
         * 일반 텍스트 토큰 (명령어, 인자, 리다이렉션 타겟 등).
         *
         * @param value 토큰의 문자열 값 (인용 부호 제거 후)
         * @param quoting 이 토큰이 quote 밖에서 왔는지, single-quoted에서 왔는지, 또는 double-quoted에서 왔는지
         */
        data class Word(val value: String, val quoting: QuoteContext) : ShellToken()

        /**
         * 연산자 토큰 — 파이프(|), 리다이렉션(>, >>, <, <<<), 논리 연산자(&&, ||), 시퀀스(;), 괄호((, )).
         *
         * @param op 연산자 문자열 ("|", ">", ">>", "&&", "||", ";", "(", ")" 등)
         */
        data class Operator(val op: String) : ShellToken()

        /**
         * Heredoc 토큰 — <<EOF ... EOF 패턴의 전체 본문 캡처.
         *
         * @param delimiter heredoc 종료 구분자 (예: "EOF", "END")
         * @param body 구분자 사이의 전체 텍스트 본문
         * @param quoted 구분자가 quoted였는지 여부 (<<'EOF' → true, <<EOF → false)
         */
        data class HereDoc(
            val delimiter: String,
            val body: String,
            val quoted: Boolean
        ) : ShellToken()
    }

    /** 토큰이 quote 밖에서 왔는지 또는 quote 내부에서 왔는지 구분한다. */
    enum class QuoteContext {
        UNQUOTED,
        SINGLE_QUOTED,
        DOUBLE_QUOTED
    }

    /** quote 불일치 오류 위치와 설명. */
    data class QuoteError(
        val position: Int,
        val expected: Char,
        val message: String
    )

    /**
     * `sudo sh -c '...'` / `sudo bash -c '...'` 래핑 감지 결과.
     *
     * **핵심 리스크**: 래핑된 명령어 내부에 서브 명령어가 숨겨질 수 있다!
     * 예: `sudo sh -c 'rm -rf / && echo done'` → 내부에 rm -rf 숨김
     */
    data class SudoShCInfo(
        /** trim된 전체 명령어 문자열. */
        val fullCommand: String,
        /** 래핑 전 sudo 프리픽스 (예: "sudo" 또는 "sudo -u root"). */
        val sudoPrefix: String,
        /** 셸 바이너리 이름 ("sh" 또는 "bash"). */
        val shellBinary: String,
        /** quoted 내부의 실제 명령어 문자열 (quote 제거 후). */
        val innerCommand: String,
        /** 인용 부호 유형 ('\'' for single, '"' for double). */
        val quoteType: Char,
        /** 내부 명령어가 nested escaping을 포함하는지 여부 (e.g., '\''). */
        val containsShellEscapes: Boolean
    )

    /**
     * 파서의 전체 결과.
     *
     * @param tokens 토큰 리스트 (Word, Operator, HereDoc 순서대로)
     * @param quoteBalanced 모든 quote가 균형 맞춰졌는지 여부
     * @param parenBalanced 괄호가 균형 맞춰졌는지 여부
     * @param heredocsClosed 열린 heredoc이 모두 닫혔는지 여부
     * @param hasSudoShC `sudo sh -c` / `sudo bash -c` 래핑이 감지되었는지 여부
     * @param containsShellEscapes shell escape 패턴(예: '\'') 이 토큰에 포함되었는지 여부
     * @param warnings 파싱 중 감지된 경고 메시지
     * @param rawInput 원본 입력 문자열
     * @param quoteErrors quote 불일치 오류 목록 (위치 포함)
     */
    data class ParseResult(
        val tokens: List<ShellToken>,
        val quoteBalanced: Boolean,
        val parenBalanced: Boolean,
        val heredocsClosed: Boolean,
        val hasSudoShC: Boolean,
        val containsShellEscapes: Boolean,
        val warnings: List<String>,
        val rawInput: String,
        val quoteErrors: List<QuoteError>
    )

    /**
     * parse() uses all of these states except HEREDOC_DELIM; isQuoteBalanced() uses only the
     * quote, backtick and escape states.
     */
    private enum class State {
        NORMAL,
        SINGLE_QUOTED,
        DOUBLE_QUOTED,
        BACKTICK,
        ESCAPE_NEXT, // 일반 상태에서 백슬래시
        DQ_ESCAPE,   // double-quoted에서 백슬래시
        COMMENT,
        HEREDOC_DELIM,
        HEREDOC_BODY
    }

    // ================================================================
    // Main Entry Point — parse()
    // ================================================================

    /**
     * shell 명령어 문자열을 파싱한다.
     *
     * 원시 shell 문자열을 구조화된 토큰 리스트로 변환한다.
     *
     * **사용법**:
     * ```kotlin
     * val parser = SshCommandParser()
     * val result = parser.parse("ls -la /tmp | grep foo")
     *
     * if (result.quoteBalanced && result.parenBalanced) {
     *     // 토큰 분석 가능
     *     result.tokens.forEach { token -> ... }
     * }
     *
     * if (result.hasSudoShC) {
     *     // ⚠️  sudo sh -c 내부 명령어 검사 필수!
     *     val info = parser.detectSudoShCWrapper(input)
     *     println("Inner command: ${info?.innerCommand}")
     * }
     * ```
     *
     * @param input parse할 shell 명령어 문자열
     * @return ParseResult (토큰 + 메타데이터)
     */
    fun parse(input: String): ParseResult {

        val tokens = mutableListOf<ShellToken>()
        val warnings = mutableListOf<String>()
        val quoteErrors = mutableListOf<QuoteError>()

        var state = State.NORMAL
        var prevState = State.NORMAL  // escape 후 복귀 상태
        val currentWord = StringBuilder()
        var currentQuoting = QuoteContext.UNQUOTED
        // Counts both "(" and "$(" openings, and every ")" decrements it, so "$(date)" nets to
        // zero.
        var parenDepth = 0
        var braceDepth = 0

        // Heredoc tracking
        val heredocDelim = StringBuilder()
        val heredocBody = StringBuilder()
        var heredocQuoted = false
        var heredocActive = false
        var pendingHeredocDelim: String? = null

        // Quote tracking
        var singleQuoteCount = 0
        var doubleQuoteCount = 0
        var containsShellEscapes = false

        val chars = input.toCharArray()
        var i = 0

        // An empty buffer emits nothing, so '' or "" produce no Word token, but the quoting
        // context is still reset.
        fun flushWord() {
            if (currentWord.isNotEmpty()) {
                tokens.add(ShellToken.Word(currentWord.toString(), currentQuoting))
                currentWord.clear()
            }
            // 플러시 후에는 항상 quoting context를 UNQUOTED로 리셋한다.
            currentQuoting = QuoteContext.UNQUOTED
        }

        // Flushing first splits unspaced text, e.g. "a|b" yields Word(a), Operator(|), Word(b).
        fun addOperator(op: String) {
            flushWord()
            tokens.add(ShellToken.Operator(op))
        }

        while (i < chars.size) {
            val c = chars[i]

            when (state) {
                // ============================================================
                // NORMAL 상태 — 일반 토큰 처리
                // ============================================================
                State.NORMAL -> {
                    when {
                        // Single quote 감지
                        c == '\'' -> {
                            // A quote followed by \'' is the escaped-quote idiom; '\' is a quoted
                            // backslash and the last quote opens a single-quoted span.
                            singleQuoteCount++

                            // escaped single quote 패턴 '\'' 처리
                            // 최소 4자 필요: '\''
                            if (i + 3 < chars.size &&
                                chars[i + 1] == '\\' &&
                                chars[i + 2] == '\'' &&
                                chars[i + 3] == '\''
                            ) {
                                // escaped single quote: '\'' 패턴
                                containsShellEscapes = true
                                // The backslash becomes its own SINGLE_QUOTED Word, e.g. a'\''b
                                // yields Word(a), Word(\) and then opens a span holding b.
                                flushWord()
                                tokens.add(ShellToken.Word("\\", QuoteContext.SINGLE_QUOTED))
                                i += 3 // 마지막 '까지 소비 (루프 끝의 i++ 포함)
                                singleQuoteCount += 2
                                state = State.SINGLE_QUOTED
                                currentQuoting = QuoteContext.SINGLE_QUOTED
                            } else {
                                // single quote 시작
                                flushWord()
                                // The earlier flush splits adjacent text by quoting, e.g. foo'bar'
                                // yields Word(foo, UNQUOTED) and Word(bar, SINGLE_QUOTED).
                                state = State.SINGLE_QUOTED
                                currentQuoting = QuoteContext.SINGLE_QUOTED
                            }
                        }

                        // Double quote 감지
                        c == '"' -> {
                            doubleQuoteCount++
                            flushWord()
                            state = State.DOUBLE_QUOTED
                            currentQuoting = QuoteContext.DOUBLE_QUOTED
                        }

                        // Backtick subshell
                        c == '`' -> {
                            // Everything up to the closing backtick, including spaces and operator
                            // characters, stays in the current word.
                            state = State.BACKTICK
                            currentWord.append(c)
                        }

                        // Escape
                        c == '\\' -> {
                            // The next character is appended even if it is whitespace or an
                            // operator, so a\ b yields the single word "a b".
                            prevState = State.NORMAL
                            state = State.ESCAPE_NEXT
                            // backslash는 토큰에 포함하지 않음 (이스케이프 이후 문자만)
                        }

                        // Comment 시작
                        c == '#' && (i == 0 || chars[i - 1].isWhitespace()) -> {
                            // '#' starts a comment only at the start or after whitespace, so
                            // foo#bar stays one word.
                            flushWord()
                            state = State.COMMENT
                            // # 만나면 줄 끝까지 소비
                        }

                        // Parentheses
                        c == '(' -> {
                            parenDepth++
                            addOperator("(")
                        }
                        c == ')' -> {
                            // Depth may go negative; each unmatched ")" records its own error at
                            // its position, and the operator is still emitted.
                            parenDepth--
                            if (parenDepth < 0) {
                                quoteErrors.add(
                                    QuoteError(
                                        position = i,
                                        expected = ')',
                                        message = "Unmatched closing parenthesis"
                                    )
                                )
                            }
                            addOperator(")")
                        }

                        // Braces
                        c == '{' -> {
                            braceDepth++
                            currentWord.append(c)
                        }
                        c == '}' -> {
                            braceDepth--
                            currentWord.append(c)
                        }

                        // Pipe and logical operators
                        c == '|' -> {
                            // One-character lookahead; the extra i++ plus the loop's i++ consume
                            // both characters.
                            if (i + 1 < chars.size && chars[i + 1] == '|') {
                                addOperator("||")
                                i++ // 두 번째 | 건너뛰기
                            } else {
                                addOperator("|")
                            }
                        }

                        // & (background or &&)
                        c == '&' -> {
                            if (i + 1 < chars.size && chars[i + 1] == '&') {
                                addOperator("&&")
                                i++ // 두 번째 & 건너뛰기
                            } else {
                                addOperator("&")
                            }
                        }

                        // ; (sequence)
                        c == ';' -> {
                            addOperator(";")
                        }

                        // > (redirection)
                        c == '>' -> {
                            if (i + 1 < chars.size && chars[i + 1] == '>') {
                                addOperator(">>")
                                i++ // 두 번째 > 건너뛰기
                            } else {
                                addOperator(">")
                            }
                        }

                        // < (redirection or heredoc)
                        c == '<' -> {
                            if (i + 1 < chars.size && chars[i + 1] == '<') {
                                // << (heredoc) or <<< (here-string)
                                if (i + 2 < chars.size && chars[i + 2] == '<') {
                                    addOperator("<<<")
                                    i += 2
                                } else {
                                    // <<delimiter (heredoc)
                                    // Heredoc 처리: delimiter 읽기
                                    flushWord()
                                    // From here the index is moved by hand, and the continue below
                                    // skips the loop's i++.
                                    i += 2 // << 건너뛰기
                                // heredoc delimiter 파싱
                                // whitespace 건너뛰기
                                while (i < chars.size && chars[i] == ' ') {
                                    i++
                                }
                                // quoted delimiter 처리
                                heredocDelim.clear()
                                // Only the space character is skipped before the delimiter, not
                                // tabs.
                                heredocQuoted = false
                                // A quoted delimiter runs up to the matching quote and may contain
                                // spaces; the quotes are not part of it.
                                if (i < chars.size && (chars[i] == '\'' || chars[i] == '"')) {
                                    heredocQuoted = true
                                    val quoteChar = chars[i]
                                    i++ // quote 건너뛰기
                                    while (i < chars.size && chars[i] != quoteChar) {
                                        heredocDelim.append(chars[i])
                                        i++
                                    }
                                    if (i < chars.size) i++ // closing quote 건너뛰기
                                } else if (i < chars.size && chars[i] == '-') {
                                    // <<-EOF 형태
                                    i++
                                    // whitespace 건너뛰기
                                    while (i < chars.size && chars[i] == ' ') {
                                        i++
                                    }
                                    if (i < chars.size && (chars[i] == '\'' || chars[i] == '"')) {
                                        heredocQuoted = true
                                        val quoteChar = chars[i]
                                        i++ // quote 건너뛰기
                                        while (i < chars.size && chars[i] != quoteChar) {
                                            heredocDelim.append(chars[i])
                                            i++
                                        }
                                        if (i < chars.size) i++ // closing quote 건너뛰기
                                    }
                                    // For <<- the dash is dropped; the delimiter ends at
                                    // whitespace or at ; | & ).
                                    while (i < chars.size && !chars[i].isWhitespace()) {
                                        if (chars[i] !in listOf(';', '|', '&', ')')) {
                                            heredocDelim.append(chars[i])
                                            i++
                                        } else {
                                            break
                                        }
                                    }
                                } else {
                                    // 일반 heredoc delimiter
                                    while (i < chars.size && !chars[i].isWhitespace()) {
                                        if (chars[i] !in listOf(';', '|', '&', ')')) {
                                            heredocDelim.append(chars[i])
                                            i++
                                        } else {
                                            break
                                        }
                                    }
                                }

                                // delimiter 설정
                                if (heredocDelim.isNotEmpty()) {
                                    // With an empty delimiter no token is emitted and scanning
                                    // resumes in NORMAL just past << and any spaces.
                                    pendingHeredocDelim = heredocDelim.toString()
                                    heredocBody.clear()
                                    // The rest of the << line is tokenized in NORMAL; the body
                                    // starts after its newline.
                                    heredocActive = true
                                }
                                // i는 이미 다음에 처리할 문자를 가리킨다
                                continue
                                }
                            } else {
                                addOperator("<")
                            }
                        }

                        // $( command substitution
                        c == '$' -> {
                            // "$(" is kept inside the word while its ")" becomes an operator, e.g.
                            // $(date) yields Word("$(date") and Operator(")").
                            if (i + 1 < chars.size && chars[i + 1] == '(') {
                                // $( 시작
                                currentWord.append("$(")
                                i++ // ( 건너뛰기
                                parenDepth++
                            } else {
                                currentWord.append(c)
                            }
                        }

                        // Newline — 명령 구분자, 또는 대기 중인 heredoc 본문 시작
                        c == '\n' -> {
                            if (pendingHeredocDelim != null) {
                                flushWord()
                                state = State.HEREDOC_BODY
                            } else {
                                addOperator(";")
                            }
                        }

                        // Whitespace — 토큰 경계
                        c.isWhitespace() -> {
                            flushWord()
                        }

                        // 일반 문자
                        else -> {
                            currentWord.append(c)
                        }
                    }
                }

                // ============================================================
                // SINGLE_QUOTED 상태
                // ============================================================
                State.SINGLE_QUOTED -> {
                    // No escapes are recognised here; only a single quote ends the span.
                    when (c) {
                        '\'' -> {
                            singleQuoteCount++
                            // quote 닫기
                            flushWord()
                            state = State.NORMAL
                            currentQuoting = QuoteContext.UNQUOTED
                        }
                        else -> {
                            currentWord.append(c)
                        }
                    }
                }

                // ============================================================
                // DOUBLE_QUOTED 상태
                // ============================================================
                State.DOUBLE_QUOTED -> {
                    when {
                        c == '"' -> {
                            doubleQuoteCount++
                            // quote 닫기
                            flushWord()
                            state = State.NORMAL
                            currentQuoting = QuoteContext.UNQUOTED
                        }
                        c == '\\' -> {
                            // double-quoted 내부의 escape
                            prevState = State.DOUBLE_QUOTED
                            // Whatever character follows the backslash is appended and the
                            // backslash is dropped, e.g. "a\"b" yields a"b and "\n" yields n.
                            state = State.DQ_ESCAPE
                        }
                        else -> {
                            currentWord.append(c)
                        }
                    }
                }

                // ============================================================
                // BACKTICK 상태 — `command` subshell
                // ============================================================
                State.BACKTICK -> {
                    when (c) {
                        '`' -> {
                            currentWord.append(c)
                            state = State.NORMAL
                        }
                        else -> {
                            currentWord.append(c)
                        }
                    }
                }

                // ============================================================
                // ESCAPE_NEXT — 일반 상태에서 백슬래시
                // ============================================================
                State.ESCAPE_NEXT -> {
                    // prevState is NORMAL here in parse(), so the escaped character joins the
                    // current unquoted word.
                    currentWord.append(c) // escape된 문자를 그대로 추가
                    state = prevState
                }

                // ============================================================
                // DQ_ESCAPE — double-quoted 내부에서 백슬래시
                // ============================================================
                State.DQ_ESCAPE -> {
                    // 백슬래시는 버리고 escape된 문자만 추가
                    currentWord.append(c)
                    state = State.DOUBLE_QUOTED
                }

                // ============================================================
                // COMMENT — 줄 끝까지 무시
                // ============================================================
                State.COMMENT -> {
                    // The newline ends the comment and is then handled again in NORMAL.
                    if (c == '\n') {
                        state = State.NORMAL
                        continue
                    }
                }

                // ============================================================
                // HEREDOC_DELIM — heredoc delimiter 읽기 (사용하지 않음, BODY로 직접 전이)
                // ============================================================
                State.HEREDOC_DELIM -> {
                    // 이 상태에는 들어가지 않음, 정의만 해둠
                }

                // ============================================================
                // HEREDOC_BODY — heredoc 본문 읽기
                // ============================================================
                State.HEREDOC_BODY -> {
                    // 줄 단위로 처리하기 위해 개행 감지
                    if (c == '\n' || i == chars.size - 1) {
                        // The last input character counts as a line end even without a newline, so
                        // a delimiter on the final line still closes the heredoc.
                        if (i == chars.size - 1 && c != '\n') {
                            // 버퍼에 누적 (부분 처리)
                            heredocBody.append(c)
                        }
                        val line = if (c == '\n') {
                            heredocBody.toString().substringAfterLast('\n', heredocBody.toString())
                            // 개행을 본문에 추가한 뒤 방금 끝난 줄을 추출
                            heredocBody.append(c)
                            // Finds the newline before the one just added, e.g. for "hello\nEOF\n"
                            // it is index 5 and the line is "EOF".
                            val lastNewline = heredocBody.lastIndexOf('\n', heredocBody.length - 2)
                            if (lastNewline >= 0) {
                                heredocBody.substring(lastNewline + 1).trimEnd('\n')
                            } else {
                                heredocBody.toString().trimEnd('\n')
                            }
                        } else {
                            heredocBody.toString().lines().lastOrNull() ?: ""
                        }
                        // The line is trimmed before comparison, so indentation around the
                        // delimiter is ignored for both << and <<-.
                        val currentLine = line.trim()

                        // 현재 줄이 delimiter와 일치하면 종료
                        if (currentLine == pendingHeredocDelim) {
                            // delimiter 라인 제거
                            val bodyText = heredocBody.toString()
                            // Cuts the delimiter line and the newline before it, e.g.
                            // "hello\nEOF\n" gives body "hello"; a delimiter on the first line
                            // gives "".
                            val delimLineStart = bodyText.lastIndexOf('\n', bodyText.length - 2)
                            val actualBody = if (delimLineStart >= 0) {
                                bodyText.substring(0, delimLineStart)
                            } else {
                                ""
                            }

                            // pendingHeredocDelim is always non-null in HEREDOC_BODY, because that
                            // state is entered only after a non-empty delimiter is set.
                            tokens.add(
                                ShellToken.HereDoc(
                                    delimiter = pendingHeredocDelim!!,
                                    body = actualBody,
                                    quoted = heredocQuoted
                                )
                            )
                            heredocActive = false
                            pendingHeredocDelim = null
                            heredocBody.clear()
                            state = State.NORMAL
                        }
                    } else {
                        heredocBody.append(c)
                    }
                }
            }

            // Branches that consumed extra characters leave i on the last consumed one, so this
            // step always moves to the next unread character.
            i++
        }

        // 최종 플러시
        flushWord()

        // quote 오류 검사
        val quoteBalanced = when (state) {
            // Only the final state decides balance, so text ending inside a comment or heredoc
            // body counts as quote-balanced.
            State.SINGLE_QUOTED -> {
                quoteErrors.add(QuoteError(chars.size, '\'', "Unterminated single quote"))
                false
            }
            State.DOUBLE_QUOTED, State.DQ_ESCAPE -> {
                quoteErrors.add(QuoteError(chars.size, '"', "Unterminated double quote"))
                false
            }
            State.BACKTICK -> {
                quoteErrors.add(QuoteError(chars.size, '`', "Unterminated backtick"))
                false
            }
            State.ESCAPE_NEXT -> {
                quoteErrors.add(QuoteError(chars.size, '\\', "Trailing backslash"))
                false
            }
            else -> true
        }

        // An open heredoc is reported through heredocsClosed and quoteErrors, not through
        // quoteBalanced.
        val heredocsClosed = !heredocActive
        if (heredocActive) {
            quoteErrors.add(
                QuoteError(
                    chars.size,
                    'H',
                    "Unclosed heredoc (delimiter: $pendingHeredocDelim)"
                )
            )
            // 미완료 heredoc도 토큰에 추가 (부분적)
            if (heredocBody.isNotEmpty()) {
                // The partial body read so far is emitted only when it is non-empty; the error is
                // recorded either way.
                tokens.add(
                    ShellToken.HereDoc(
                        pendingHeredocDelim ?: "EOF",
                        heredocBody.toString(),
                        heredocQuoted
                    )
                )
            }
        }

        // Any nonzero depth fails the check, but only a positive depth adds the summary error
        // here.
        val parenBalanced = parenDepth == 0
        if (parenDepth > 0) {
            quoteErrors.add(QuoteError(chars.size, ')', "${parenDepth} unclosed parenthesis"))
        }

        // sudo sh -c / sudo bash -c 감지 — 토큰 스트림에서 감지한다.
        val hasSudoShC = detectSudoShCInTokens(tokens)

        return ParseResult(
            tokens = tokens,
            quoteBalanced = quoteBalanced,
            parenBalanced = parenBalanced,
            heredocsClosed = heredocsClosed,
            hasSudoShC = hasSudoShC,
            containsShellEscapes = containsShellEscapes,
            warnings = warnings,
            rawInput = input,
            quoteErrors = quoteErrors
        )
    }

    // ================================================================
    // isQuoteBalanced() — quote 균형 빠른 검사
    // ================================================================

    /**
     * 입력 문자열의 quote가 균형 맞춰졌는지 빠르게 검사한다.
     *
     * @param input 검사할 문자열
     * @return quote가 모두 균형 맞춰진 경우 true, 아니면 false
     */
    fun isQuoteBalanced(input: String): Boolean {
        // This check has no comment or heredoc handling, so a quote inside a comment or heredoc
        // body changes its result, unlike parse().
        var state = State.NORMAL
        var prevState = State.NORMAL

        val chars = input.toCharArray()
        var i = 0

        while (i < chars.size) {
            val c = chars[i]

            when (state) {
                State.NORMAL -> {
                    when {
                        // single quote ('\'' 패턴 처리)
                        c == '\'' -> {
                            // Same four-character idiom as in parse(); i += 3 plus the loop's i++
                            // skips all of it.
                            if (i + 3 < chars.size &&
                                chars[i + 1] == '\\' &&
                                chars[i + 2] == '\'' &&
                                chars[i + 3] == '\''
                            ) {
                                // escaped single quote: '\'' 패턴은 균형된 것으로 간주
                                i += 3
                            } else {
                                // 일반 single quote
                                state = State.SINGLE_QUOTED
                            }
                        }
                        // double quote
                        c == '"' -> state = State.DOUBLE_QUOTED
                        // escape
                        c == '\\' -> {
                            prevState = State.NORMAL
                            state = State.ESCAPE_NEXT
                        }
                        // backtick subshell
                        c == '`' -> state = State.BACKTICK
                    }
                }

                State.SINGLE_QUOTED -> {
                    when (c) {
                        '\'' -> state = State.NORMAL
                        else -> {
                            // single quote 내에서는 escape 처리 없음
                        }
                    }
                }

                State.DOUBLE_QUOTED -> {
                    when {
                        c == '"' -> state = State.NORMAL
                        c == '\\' -> {
                            prevState = State.DOUBLE_QUOTED
                            state = State.DQ_ESCAPE
                        }
                    }
                }

                State.BACKTICK -> {
                    when (c) {
                        '`' -> state = State.NORMAL
                    }
                }

                State.ESCAPE_NEXT -> {
                    state = prevState
                }

                State.DQ_ESCAPE -> {
                    state = State.DOUBLE_QUOTED
                }

                else -> {
                    // 기타 상태 (사용하지 않음)
                }
            }

            i++
        }

        // 최종 상태가 NORMAL이면 모든 quote 균형
        return state == State.NORMAL
    }

    // ================================================================
    // findUnmatchedQuotes() — 정확한 quote 오류 위치 반환
    // ================================================================

    /**
     * 입력 문자열에서 quote 불일치 위치를 보고한다.
     *
     * @param input 검사할 문자열
     * @return QuoteError 리스트 (불일치 위치와 설명)
     */
    fun findUnmatchedQuotes(input: String): List<QuoteError> {
        // Runs a full parse, so the list also holds parenthesis and heredoc errors.
        return parse(input).quoteErrors
    }

    // ================================================================
    // detectSudoShCWrapper() — sudo sh -c / sudo bash -c 감지
    // ================================================================

    /**
     * `sudo sh -c '...'` 또는 `sudo bash -c '...'` 패턴을 감지한다.
     *
     * **중요**: 이 메서드는 감지 결과만 반환한다.
     * 내부 명령어의 재분석은 호출자가 수행해야 한다.
     *
     * @param input 검사할 shell 명령어 문자열
     * @return SudoShCInfo (감지된 경우), 또는 null (패턴 미감지)
     */
    fun detectSudoShCWrapper(input: String): SudoShCInfo? {
        // Text match only: after sudo and its dash flags there must be sh or bash, then -c, then a
        // quoted string that ends the input.
        val trimmed = input.trim()

        var pos = 0

        // 1. sudo 매칭
        if (!trimmed.startsWith("sudo")) {
            return null
        }
        pos = 4 // "sudo" 건너뛰기
        val sudoPrefixBuilder = StringBuilder("sudo")

        // 2. sudo flags (-u root, -E 등) 건너뛰기
        var expectValue = false
        while (pos < trimmed.length) {
            // Each pass skips whitespace and one token starting with '-', or the value of the
            // preceding flag; the scan stops at the first other token.
            while (pos < trimmed.length && trimmed[pos].isWhitespace()) {
                sudoPrefixBuilder.append(trimmed[pos])
                pos++
            }
            if (pos >= trimmed.length || (trimmed[pos] != '-' && !expectValue)) {
                break
            }
            // 플래그 읽기
            val flagStart = pos
            while (pos < trimmed.length && !trimmed[pos].isWhitespace()) {
                sudoPrefixBuilder.append(trimmed[pos])
                pos++
            }
            expectValue = !expectValue && trimmed.substring(flagStart, pos) in sudoValueFlags
        }

        // 3. sh 또는 bash 확인
        val shellStart = pos
        val remaining = trimmed.substring(pos)
        val shellBinary: String
        // The shell name must be followed by a space or tab.
        if (remaining.startsWith("bash ") || remaining.startsWith("bash\t")) {
            shellBinary = "bash"
        } else if (remaining.startsWith("sh ") || remaining.startsWith("sh\t")) {
            shellBinary = "sh"
        } else {
            return null
        }

        // 4. -c 플래그 확인
        pos += shellBinary.length
        sudoPrefixBuilder.append(shellBinary)

        // whitespace 건너뛰기
        while (pos < trimmed.length && trimmed[pos].isWhitespace()) {
            sudoPrefixBuilder.append(trimmed[pos])
            pos++
        }

        // "-c" 확인
        if (pos + 1 < trimmed.length && trimmed[pos] == '-' && trimmed[pos + 1] == 'c') {
            // Only the two characters "-c" are checked; the quote test below still requires a
            // quote right after them or after whitespace.
            pos += 2
            sudoPrefixBuilder.append("-c")
        } else {
            return null
        }

        // 5. quoted command 추출
        // whitespace 건너뛰기
        while (pos < trimmed.length && trimmed[pos].isWhitespace()) {
            pos++
        }

        if (pos >= trimmed.length) {
            return null
        }

        // An unquoted script, e.g. sudo sh -c ls, returns null.
        val quoteChar = trimmed[pos]
        if (quoteChar != '\'' && quoteChar != '"') {
            return null
        }

        pos++ // opening quote 건너뛰기

        val endPos = trimmed.length - 1
        // A lone opening quote at the end of the input has nothing after it and returns null.
        if (endPos < pos) {
            return null
        }

        // 문자열 끝에서부터 공백만 건너뛴 뒤, 마지막 문자가 closing quote여야 함
        var lastQuotePos = trimmed.length - 1
        while (lastQuotePos > pos && trimmed[lastQuotePos].isWhitespace()) {
            lastQuotePos--
        }

        // The last non-whitespace character must close the quote, so anything after the quoted
        // script, as in 'a' && b, returns null.
        if (trimmed[lastQuotePos] != quoteChar) {
            return null
        }

        // The inner text is not unescaped, e.g. sudo sh -c 'echo it'\''s' gives echo it'\''s.
        val innerCommand = trimmed.substring(pos, lastQuotePos)

        // nested escaping 패턴 감지 ('\'' 또는 '"'"') — innerCommand에 포함되면 containsShellEscapes true
        val containsShellEscapes = innerCommand.contains("'\\''") || innerCommand.contains("'\"'\"'")

        val sudoPrefix = sudoPrefixBuilder.toString()

        // sudoPrefix is everything before the shell name, trimmed, e.g. "sudo -E sh -c 'id'" gives
        // "sudo -E".
        return SudoShCInfo(
            fullCommand = trimmed,
            sudoPrefix = sudoPrefix.substringBefore(shellBinary).trim(),
            shellBinary = shellBinary,
            innerCommand = innerCommand,
            quoteType = quoteChar,
            containsShellEscapes = containsShellEscapes
        )
    }

    /**
     * 토큰 스트림에서 `sudo sh -c` / `sudo bash -c` 패턴 감지.
     *
     * 내부 명령어를 별도로 추출하지 않고,
     * 단순히 패턴이 존재하는지 여부만 반환한다.
     */
    private fun detectSudoShCInTokens(tokens: List<ShellToken>): Boolean {
        // Word 토큰만 소문자로 모은다
        val words = tokens.filterIsInstance<ShellToken.Word>()
            .map { it.value.lowercase() }
        // Matching is case-insensitive, and at least "sudo sh -c" (three words) is needed.
        if (words.size < 3) return false

        // "sudo" 찾기
        val sudoIdx = words.indexOf("sudo")
        // Scanning starts at the first "sudo" word; later ones are tried when it wraps no shell.
        if (sudoIdx < 0) return false

        // sudo 이후에 sh/bash가 있고 바로 다음이 -c여야 함
        var j = sudoIdx + 1
        while (j < words.size) {
            val w = words[j]
            // sudo 플래그 건너뛰기 (값을 받는 플래그는 값까지)
            if (w.startsWith("-")) {
                j += if (w in sudoValueFlags) 2 else 1
                continue
            }
            // sh or bash 발견
            if ((w == "sh" || w == "bash") && j + 1 < words.size && words[j + 1] == "-c") {
                return true
            }
            // 다음 "sudo" 이후부터 다시 검사
            val nextSudo = words.subList(j, words.size).indexOf("sudo")
            if (nextSudo < 0) break
            j += nextSudo + 1
        }
        return false
    }
}
