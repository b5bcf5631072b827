package io.soltemex.governor

import java.time.Instant

/**
 * ═══════════════════════════════════════════════════════════════
 * Result Pool — 실행 결과 버퍼
 * ═══════════════════════════════════════════════════════════════
 *
 * HLW/명령어 결과를 저장하고 후속 호출 시 컨텍스트로 제공.
 *
 * ## 기대 효과
 *
 * - "아까 명령어 결과로" → 가능
 * - "방금 API 호출 결과 기준으로" → 가능
 * - 후속 HLW 생성 시 컨텍스트 활용
 */
class ResultPool(
    private val maxEntries: Int = 20,          // 최대 엔트리 수
    private val maxOutputChars: Int = 30000    // 출력 최대 문자수 (잘림)
) {

    private val entries = mutableListOf<ExecutionEntry>()

    /**
     * 실시간 기록 콜백 — add() 호출 시 entry를 즉시 전달
     * 콜백 예외는 swallow — 콜백 실패로 add() 자체가 실패하면 안 됨.
     */
    @Volatile
    var sink: ((ExecutionEntry) -> Unit)? = null

    /**
     * COMMAND/SSH-COMMAND 타입 엔트리 카운터 (WORKFLOW/HLEXECUTE 제외)
     * 명령어가 실행되었는지만 판별 용도. clear() 로 리셋되지 않음.
     */
    private var _commandsAdded = 0
    fun snapshotCommandCount(): Int = _commandsAdded

    /**
     * AUTO-RETRY 용: snapshot 이후 명령어/스크립트 실행이 있었는지 판별.
     * COMMAND, SSH-COMMAND 타입만 카운트 (WORKFLOW/HLEXECUTE 제외).
     */
    fun commandsAddedSince(snapshot: Int): Boolean = _commandsAdded > snapshot

    /**
     * 전체 엔트리 카운터 — 모든 타입 포함.
     */
    private var _totalAdded = 0
    fun snapshotTotalCount(): Int = _totalAdded

    /**
     * snapshot 이후 어떤 타입의 엔트리든 추가됐는지 판별 (workflow/hlexecute 포함).
     */
    fun anyAddedSince(snapshot: Int): Boolean = _totalAdded > snapshot

    /**
     * 실행 결과 추가
     */
    fun add(entry: ExecutionEntry) {
        // 실시간 sink 호출 — sink 가 붙어 있으면 잘리기 전 원본을 전달
        sink?.let { fn ->
            try { fn(entry) } catch (_: Throwable) { /* 기록 실패는 add 를 막지 않음 */ }
        }

        // 출력이 너무 길면 잘라서 저장
        val trimmedEntry = if (entry.output.length > maxOutputChars) {
            // The stored output can exceed maxOutputChars because the suffix is added after the
            // cut. A 50000-char output with the default limit keeps 30000 chars plus "...
            // (truncated, 50000 chars total)".
            entry.copy(
                output = entry.output.take(maxOutputChars) +
                    "\n... (truncated, ${entry.output.length} chars total)"
            )
        } else {
            entry
        }

        // 명령어/스크립트 엔트리 카운트 (AUTO-RETRY 감지용)
        if (trimmedEntry.type in setOf("COMMAND", "SSH-COMMAND")) {
            // The counters are never decreased, and clear() leaves them alone. A snapshot taken
            // before clear() therefore still compares correctly with later adds.
            _commandsAdded++
        }
        _totalAdded++

        entries.add(trimmedEntry)

        // 최대 개수 유지
        while (entries.size > maxEntries) {
            // Entries are removed from the front, so the oldest results are dropped first.
            entries.removeFirst()
        }

        // The log line uses the untrimmed entry, and the command is shortened to 80 chars only
        // here.
        println("[RESULT-POOL] Added '${entry.type}': ${entry.command.take(80)} → ${if (entry.success) "OK" else "FAIL"} (${entries.size}/$maxEntries)")
    }

    /**
     * 편의 메서드: 문자열로 직접 추가
     */
    fun add(
        command: String,
        type: String,
        output: String,
        exitCode: Int? = null,
        success: Boolean = true
    ) {
        add(
            ExecutionEntry(
                id = "exec-${System.currentTimeMillis().toString(36)}",
                command = command,
                type = type,
                output = output,
                exitCode = exitCode,
                success = success
            )
        )
    }

    /**
     * 최근 결과 조회
     */
    fun recent(n: Int = 5): List<ExecutionEntry> {
        // Entries are returned newest first, while buildContext lists them oldest first.
        return entries.takeLast(n).reversed()
    }

    /**
     * 타입별 필터링
     */
    fun findByType(type: String): List<ExecutionEntry> {
        return entries.filter { it.type == type }
    }

    /**
     * 크기 반환
     */
    val size: Int get() = entries.size

    /**
     * 비어있는 경우 true
     */
    fun isEmpty(): Boolean = entries.isEmpty()

    /**
     * 컨텍스트 문자열 생성
     * 후속 호출 시 LLM 컨텍스트로 추가됨
     */
    fun buildContext(maxEntries: Int = 5, maxOutputPerEntry: Int = 2000): String? {
        if (entries.isEmpty()) return null

        val sb = StringBuilder()

        // 최근 N개 결과 포함
        val recentEntries = entries.takeLast(maxEntries)

        // 전체 컨텍스트 최대 크기
        val MAX_TOTAL_CHARS = 8000

        // PINNED_CONTENT (파일 생성/수정 명령어 원문)
        // 실행 완료된 파일 목록이 아닌, 어떤 내용의 파일을 만들고 있는지 추적
        val fileCreatingPattern = Regex(
            """(>\s*["']?(\${'$'}SOLTEMEX_WORKSPACE|/)[^"'\s]+|^\s*(WRITE|EDIT|MULTI_EDIT|PLUGIN|RUN):\s*\S+|mkdir\s+["']?(/|\${'$'}SOLTEMEX_WORKSPACE)|tee\s+["']?/)""",
            RegexOption.MULTILINE
        )
        // This scans twice the window (10 entries by default) and then keeps the last maxEntries
        // that match. The parameter maxEntries shadows the pool's own constructor limit.
        val fileCreatingEntries = entries.takeLast(maxEntries * 2).filter { entry ->
            entry.success &&
            (entry.type in listOf("COMMAND", "WRITE", "EDIT")) &&
            (fileCreatingPattern.containsMatchIn(entry.command) || entry.command.contains(" > /") || entry.command.contains(" > \$SOLTEMEX_WORKSPACE"))
        }.takeLast(maxEntries)

        if (fileCreatingEntries.isNotEmpty()) {
            /**
             * RP_FILE_HEADER — YAML 섹션 `RP_FILE_HEADER`
             */
            sb.appendLine(GovernorPrompt.loadSection("governor-sections", "RP_FILE_HEADER"))
            sb.appendLine()
            fileCreatingEntries.forEach { entry ->
                val cmdShort = entry.command.lines().firstOrNull { it.isNotBlank() }?.take(600) ?: entry.command.take(600)
                sb.appendLine("- `$cmdShort`")
            }
            sb.appendLine()
        }

        /** RP_RESULT_HEADER — YAML 섹션 `RP_RESULT_HEADER` */
        sb.appendLine(GovernorPrompt.loadSection("governor-sections", "RP_RESULT_HEADER"))
        sb.appendLine()

        recentEntries.forEach { entry ->
            val status = if (entry.success) "✓" else "✗"
            sb.appendLine("### [$status] ${entry.type} (${formatTimestamp(entry.timestamp)})")
            sb.appendLine("```")
            sb.appendLine(entry.command)
            sb.appendLine("```")

            // 출력 (있으면)
            val output = if (entry.output.length > maxOutputPerEntry) {
                entry.output.take(maxOutputPerEntry) + "\n... (truncated)"
            } else {
                entry.output
            }
            // When the output is empty or only whitespace, the result block is left out.
            if (output.isNotBlank()) {
                sb.appendLine("결과:")
                sb.appendLine("```")
                sb.appendLine(output)
                sb.appendLine("```")
            }

            // exit code (있으면)
            if (entry.exitCode != null) {
                sb.appendLine("Exit code: ${entry.exitCode}")
            }

            sb.appendLine()
        }

        val result = sb.toString().trimEnd()

        // 전체 크기 제한 — 총 한도 초과 시 잘라내고 안내 문구 추가
        return if (result.length <= MAX_TOTAL_CHARS) {
            result
        } else {
            // The cut is 200 below the limit to leave room for the notice, so 7800 chars are kept
            // and the result stays under 8000.
            result.take(MAX_TOTAL_CHARS - 200) + "\n\n... (Result Pool truncated for context size — see HLW context variables for full data)"
        }
    }

    /**
     * 전체 초기화
     */
    fun clear() {
        entries.clear()
    }

    private fun formatTimestamp(ts: Instant): String {
        val now = Instant.now()
        val diff = now.epochSecond - ts.epochSecond
        return when {
            diff < 60 -> "${diff}초 전"
            diff < 3600 -> "${diff / 60}분 전"
            else -> "${diff / 3600}시간 전"
        }
    }
}
