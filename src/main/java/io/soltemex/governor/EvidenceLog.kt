package io.soltemex.governor

import io.soltemex.execution.PathResolver
import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 증거 스토어 — 실행된 명령과 그 출력의 사본을 workspace 의 JSONL 파일에 저장.
 *
 * 저장만 한다. 요약하지 않는다, 필터링하지 않는다.
 *  - 실시간: 이벤트 훅이 명령-계열 결과를 파일에 append
 *  - 보충:   appendRecord 로 명령 1건을 직접 기록
 * 출력은 기록 시 20000자로 절단한다. 훅은 중복 설치하지 않음.
 */
object EvidenceLog {

    private const val EVIDENCE_FILE_NAME = ".soltemex-evidence.jsonl"
    private const val MAX_OUTPUT_LENGTH = 20_000
    private val COMMAND_TYPES = setOf("COMMAND", "SSH-COMMAND", "DB_QUERY", "API_CALL", "PLUGIN", "HLW")

    /** 이 세션 workspace 안의 증거 파일 경로 (workspace 없으면 null). */
    fun evidenceFile(session: ConversationSession2): File? {
        // The workspace is resolved from lastMessageAt and sessionId. When it is null, every
        // reader returns empty and writers do nothing.
        val ws = PathResolver.currentWorkspacePath(
            session.lastMessageAt?.toString(), session.sessionId
        ) ?: return null
        return File(ws, EVIDENCE_FILE_NAME)
    }

    /** 명령 결과 수집 훅을 한 번만 설치. */
    fun installEvidenceHook(session: ConversationSession2) {
        // Any existing listener counts as installed, so repeated calls keep the first hook.
        if (session.store.seenIds.listener != null) return
        session.store.seenIds.listener = hook@{ ev ->
            if (!ev.success) return@hook
            if (ev.type !in COMMAND_TYPES || ev.output.isBlank()) return@hook
            try {
                val file = evidenceFile(session) ?: return@hook
                file.parentFile?.mkdirs()
                val line = buildJsonObject {
                    put("ts", ev.timestamp.toString())
                    put("type", ev.type)
                    // The command is capped at 3000 characters, separately from the output limit.
                    put("command", ev.command.take(3000))
                    put("output", ev.output.take(MAX_OUTPUT_LENGTH))
                }.toString()
                // Locking on the object keeps lines written by the hook and by appendRecord from
                // interleaving.
                synchronized(this) { file.appendText(line + "\n") }
            } catch (t: Throwable) {
                // Failures are only logged and never thrown back into the event path.
                println("[EVIDENCE] append failed: ${t.message}")
            }
        }
    }

    /**
     * 명령 1건과 그 출력을 증거 스토어에 기록(저장만).
     * 요약/필터링 없음. 빈 출력은 건너뜀.
     */
    fun appendRecord(session: ConversationSession2, type: String, command: String, output: String) {
        if (output.isBlank()) return
        try {
            val file = evidenceFile(session) ?: return
            file.parentFile?.mkdirs()
            val line = buildJsonObject {
                put("ts", Instant.now().toString())
                put("type", type)
                put("command", command.take(3000))
                put("output", output.take(MAX_OUTPUT_LENGTH))
            }.toString()
            synchronized(this) { file.appendText(line + "\n") }
        } catch (t: Throwable) {
            println("[EVIDENCE] record failed: ${t.message}")
        }
    }

    /**
     * 증거 스토어에 기록된 명령 문자열에서 파일 경로 추출.
     * .csv/.xlsx/.json/.txt 등 절대경로 파일 토큰을 긁는다 (중복 제거, 최대 limit 개).
     */
    fun extractFilePaths(session: ConversationSession2, limit: Int = 8): List<String> {
        val file = evidenceFile(session) ?: return emptyList()
        if (!file.exists()) return emptyList()
        // The leading slash limits matches to absolute paths. A path ends at whitespace, quotes,
        // parentheses or commas.
        val re = Regex("""/[^\s'"(),]+\.(?:csv|xlsx|xls|json|txt|tsv|parquet)""",
            RegexOption.IGNORE_CASE)
        return try {
            file.readLines().mapNotNull {
                // A malformed line is skipped per line instead of failing the whole read.
                runCatching { Json.parseToJsonElement(it).jsonObject["command"]?.jsonPrimitive?.content }.getOrNull()
            }.flatMap { re.findAll(it).map { m -> m.value }.toList() }
                .distinct().take(limit)
        } catch (_: Throwable) { emptyList() }
    }

    /** 증거 파일 전체의 command 문자열 목록. */
    fun readCommands(session: ConversationSession2): List<String> {
        val file = evidenceFile(session) ?: return emptyList()
        if (!file.exists()) return emptyList()
        return try {
            file.readLines().mapNotNull {
                runCatching { Json.parseToJsonElement(it).jsonObject["command"]?.jsonPrimitive?.content }.getOrNull()
            }
        } catch (_: Throwable) { emptyList() }
    }

    fun countRecords(session: ConversationSession2): Int = try {
        val f = evidenceFile(session)
        // Malformed but non-blank lines are counted too.
        if (f == null || !f.exists()) 0 else f.readLines().count { it.isNotBlank() }
    } catch (_: Throwable) { 0 }

    /**
     * 증거 출력 단순 포맷 — "### Output N" 헤더와 출력 본문만.
     * 앞의 skip 건은 건너뜀. maxLength 초과 출력은 앞 2/3 + 뒤 1/3 로 절단.
     */
    fun formatOutputs(session: ConversationSession2, skip: Int, maxLength: Int = 6000): String {
        val file = evidenceFile(session) ?: return ""
        if (!file.exists()) return ""
        return try {
            // withIndex comes before drop, so numbering stays absolute after skipping. It counts
            // every non-blank line, including ones that fail to parse.
            file.readLines().filter { it.isNotBlank() }.withIndex().drop(skip).mapNotNull { (i, line) ->
                runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull()?.let { obj ->
                    val out = obj["output"]?.jsonPrimitive?.content ?: ""
                    // With maxLength 6000, a longer output keeps its first 4000 and last 2000
                    // characters.
                    val body = if (out.length <= maxLength) out
                    else out.take(maxLength * 2 / 3) + "\n…(cut)…\n" + out.takeLast(maxLength / 3)
                    "### Output ${i + 1}\n$body"
                }
            }.joinToString("\n\n")
        } catch (_: Throwable) { "" }
    }

    /**
     * 증거 원본을 출력별 헤더와 함께 조립.
     * 요약 없음. 총 maxTotal 상한에서 최신부터 합산(초과 시 중단), 명령당 maxLen 절단.
     *
     * [executionResults] 에 이미 들어간 출력(공백 trim 후 포함검사)은 본문 대신
     * "same output" 표식 1줄로 대체. null 이면 중복 검사 skip.
     */
    fun buildEvidenceContext(
        session: ConversationSession2,
        maxTotal: Int = 60_000,
        maxLen: Int = 2500,
        executionResults: String? = null
    ): String {
        val file = evidenceFile(session) ?: return ""
        if (!file.exists()) return ""
        val records = try {
            file.readLines().mapNotNull {
                runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull()?.let { o ->
                    Triple(
                        o["ts"]?.jsonPrimitive?.content ?: "",
                        o["command"]?.jsonPrimitive?.content ?: "",
                        o["output"]?.jsonPrimitive?.content ?: ""
                    )
                }
            }
        } catch (_: Throwable) { return "" }
        if (records.isEmpty()) return ""

        val blocks = mutableListOf<String>()
        var total = 0
        // Records are walked newest first so the maxTotal budget goes to the latest outputs. Index
        // i is kept so the headers still carry each record's chronological number.
        for ((i, r) in records.withIndex().reversed()) {
            val (ts, cmd, out) = r
            // With maxLen 2500, a longer output keeps its first 1666 and last 833 characters.
            val body = if (out.length <= maxLen) out
            else out.take(maxLen * 2 / 3) + "\n…(cut)…\n" + out.takeLast(maxLen / 3)
            // 생성 코드의 import 행은 대표행에서 제외 — 실제 명령을 보이게
            val rec = cmd.lines().firstOrNull { it.isNotBlank() && !it.trimStart().startsWith("import ") }.orEmpty()
            val head = rec.take(160)
            // executionResults 와 출력이 동일하면 풀텍스트 대신 대표행 + 표식 1줄.
            // maxLen 초과 절단본은 항상 full.
            val block = if (out.length <= maxLen && out.isNotBlank() &&
                executionResults != null && executionResults.contains(out.trim())) {
                "### Output ${i + 1} (${ts.take(16)}) — $head\n" +
                "(same output as in Execution Results above)\n"
            } else {
                "### Output ${i + 1} (${ts.take(16)}) — $head\n$body\n"
            }
            // This is a break, not a continue. The first block that would go over maxTotal ends
            // the loop, so every older record is dropped, even smaller ones that would still fit.
            if (total + block.length > maxTotal) break
            blocks.add(block)
            total += block.length
        }
        // Blocks were collected newest first. Reversing them restores chronological order for the
        // reader.
        return blocks.reversed().joinToString("\n")
    }
}
