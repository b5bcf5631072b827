/*
 * Builds a problem report for one chat session as JSON. It picks the messages of one turn or of
 * the whole session, computes a log time window for each answer, and uses sliceLog to collect
 * server log lines that fall in those windows or carry this session's tag. It then assembles the
 * requested items into one object. The text is masked twice: once field by field through maskNote,
 * then again over the whole serialized text, and the result is re-parsed. preview and gzipBytes
 * measure that final text, so the report, its preview and the compressed upload all describe the
 * same bytes.
 */
package io.soltemex.server.report

import io.soltemex.governor.ApiAuthVault
import io.soltemex.util.SecretMask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.zip.GZIPOutputStream

/**
 * Problem Report 조립 + 마스킹.
 *
 * 턴 = USER→답(GOVERNOR) 쌍. 선행 USER 가 없는 첫 턴은 직전 답 이후부터. 세션 전체 = 전 쌍.
 *
 * 로그 범위(맥락): 대상 답 시각 − [MAX_TURN_WINDOW_MS] ~ 답 시각 + [TURN_TAIL_MS]
 * (직전 답 이후로 제한).
 */
object ProblemReportBuilder {

    /**
     * Written first into every report body under "format"; preview does not copy it.
     */
    const val FORMAT = "soltemex-problem-report/1"

    /** 로그 업로드 상한. 넘으면 최신(파일 뒤)부터 채워 앞쪽을 잘라냄. */
    const val MAX_LOG_BYTES = 2 * 1024 * 1024

    /** 턴 로그 구간 상한. */
    const val MAX_TURN_WINDOW_MS: Long = 30 * 60 * 1000

    /** 꼬리: 답 시각 뒤 잠깐 여유. */
    const val TURN_TAIL_MS: Long = 3_000

    /** 비정상적으로 긴 단일 라인은 라인당 자른다. */
    const val MAX_LINE_CHARS = 4_000

    /** 키 모양 백스톱 패턴. */
    private val KEY_SHAPES: List<Regex> = listOf(
        Regex("""\bsk-(?:ant-|proj-)?[A-Za-z0-9_\-]{16,}"""),
        Regex("""\bAIza[0-9A-Za-z_\-]{30,}"""),
        Regex("""\bgh[pousr]_[A-Za-z0-9]{20,}"""),
        Regex("""\bxox[abprs]-[A-Za-z0-9\-]{10,}"""),
        Regex("""\bAKIA[0-9A-Z]{16}\b"""),
        Regex("""\beyJ[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]{8,}"""),
        Regex("""(?i)(?<=\bbearer\s)[A-Za-z0-9._~+/=\-]{16,}"""),
        Regex("""(?i)(?<=["']?(?:password|passwd|pwd|secret|api_?key|access_?token|refresh_?token)["']?\s{0,3}[:=]\s{0,3}["']?)[^\s"',}]{4,}"""),
    )

    /** 로그 파일명 날짜 부분. soltemex-server-*.log 만 매칭한다. */
    private val FILE_RE = Regex("""^soltemex-server-(\d{8})\.log$""")

    /** 라인 시각 접두("HH:MM:SS.mmm "). 날짜는 파일명에서. */
    private val TIME_RE = Regex("""^(\d{2}):(\d{2}):(\d{2})\.(\d{3}) """)

    /** "session: xxxxxxxx" 형태 세션 태그. 타 세션 라인 배제 판별용. */
    private val SESSION_TAG_RE = Regex("""(?i)\b(?:session|sessionId|session_id|sid)\s*[=:]\s*([0-9a-f]{8})""")

    // ── 입력 모델 ──

    data class Message(
        val role: String,
        val content: String,
        val timestamp: Long,
        val metadata: String? = null,     // steps JSON 배열 문자열
    )

    /**
     * Turn selection priority in build is at, then turn, then the latest answer. Names in include
     * outside KNOWN_ITEMS are silently dropped. zone turns the wall-clock times in log lines into
     * epoch milliseconds.
     */
    data class Input(
        // 범위
        val kind: String,                 // "turn" | "session"
        val turn: Int? = null,            // 1-based (kind=turn, at 없을 때)
        val at: Long? = null,             // 답변 생성시각 — 턴 식별 최우선
        // 동의
        val note: String = "",
        val include: Set<String> = DEFAULT_ITEMS,
        // 세션
        val sessionId: String,
        val title: String? = null,
        val sessionCreatedAt: String? = null,
        // 앱
        val locale: String? = null,
        val appVersion: String? = null,
        val edition: String? = null,
        val platform: String? = null,
        val model: String? = null,
        // 메시지
        val messages: List<Message> = emptyList(),
        // 로그 디렉터리
        val logDir: File? = null,
        // Credit Usage
        val sessionCredits: Long? = null,
        // files 아이템
        val files: List<Pair<String, Long>> = emptyList(),
        // 추가 리터럴 마스킹 대상
        val extraSecrets: Collection<String> = emptyList(),
        // 로그의 로컬 날짜 → epoch 환산 기준 (서버 기본 타임존 = 호스트 로컬).
        val zone: ZoneId = ZoneId.systemDefault(),
    )

    /** 입력 오류: 잘못된 kind, 찾을 수 없는 턴. */
    class InvalidRequest(message: String) : IllegalArgumentException(message)

    /**
     * Only these four names survive the include filter in build.
     */
    val KNOWN_ITEMS: Set<String> = setOf("conversation", "engineLog", "creditUsage", "files")
    /**
     * "files" is left out here, so file names appear only when the caller asks for them.
     */
    val DEFAULT_ITEMS: Set<String> = setOf("conversation", "engineLog", "creditUsage")

    // ── 빌드 결과 ──

    class Built(
        val json: JsonObject,
        val text: String,                 // 마스킹 후 직렬화 텍스트
        val preview: JsonObject,
    ) {
        // Compresses the final masked text, the same bytes preview reports as gzipBytes.
        fun gzip(): ByteArray = gzipBytes(text)
    }

    /** 로그 슬라이스 결과. */
    class LogSlice(
        val lines: List<String>,
        val bytes: Int,                   // 마스킹 전 UTF-8 바이트 (상한 관리용)
        val truncated: Boolean,
        val droppedLines: Int,
        val files: List<String>,          // 참여한 로그 파일명
    )

    /**
     * 조립 + 마스킹 + preview 생성.
     *
     * [governorMask] 는 추가 치환 콜백. 기본값은 텍스트를 그대로 돌려준다.
     */
    fun build(
        input: Input,
        governorMask: (String) -> String = { it },
    ): Built {
        // Lowercased before the check, so "Turn" is accepted and the report always stores the
        // lowercase form.
        val kind = input.kind.lowercase()
        if (kind != "turn" && kind != "session") {
            throw InvalidRequest("kind 는 turn 또는 session")
        }
        val include = input.include.filter { it in KNOWN_ITEMS }.toSet()
        // Secrets shorter than four characters are discarded, the same limit mask applies again.
        val secrets = input.extraSecrets.filter { it.length >= 4 }.toSet()

        // A null input stays null, which put writes as a JSON null.
        fun maskNote(s: String?): String? = s?.let { mask(it, secrets, governorMask) }

        // Indices in answers, picked and answerTurn all point into this filtered list, not into
        // input.messages.
        val all = input.messages
            .filter { it.role == "USER" || it.role == "GOVERNOR" }

        // ── 턴 범위 계산 ──
        val answers = all.indices.filter { all[it].role == "GOVERNOR" }
        val picked: List<Int>             // 포함할 메시지 인덱스
        val windows: List<LongRange>      // 로그 슬라이스 구간
        val turnNo: Int?
        if (kind == "turn") {
            if (answers.isEmpty()) throw InvalidRequest("이 대화에 아직 답이 없음")
            // ai is a position inside answers, i.e. a zero-based turn number. at must equal an
            // answer timestamp exactly, and the first match wins. turn is 1-based, so turn=3 gives
            // ai=2 and must be below answers.size.
            val ai = when {
                input.at != null -> answers.indexOfFirst { all[it].timestamp == input.at }
                    .takeIf { it >= 0 } ?: throw InvalidRequest("그 시각의 답이 없음")
                input.turn != null -> (input.turn - 1).takeIf { it in answers.indices }
                    ?: throw InvalidRequest("turn 범위 밖 (1..${answers.size})")
                else -> answers.lastIndex // 기본 = 최신 턴
            }
            val pos = answers[ai]
            val prevAnswer = if (ai > 0) answers[ai - 1] else -1
            // Scans backward from the answer to just after the previous answer and takes the
            // nearest USER message. With roles U,G,U,U,G and answers [1,4], ai=1 scans indices 3
            // then 2 and picks 3, so only the later question is included. If there is none, only
            // the answer is picked.
            val q = (pos - 1 downTo prevAnswer + 1).firstOrNull { all[it].role == "USER" }
            picked = listOfNotNull(q, pos)
            turnNo = ai + 1
            windows = listOf(turnWindow(all, answers, ai))
        } else {
            picked = all.indices.toList()
            turnNo = null
            // With no answers, windows is empty. sliceLog still reads the logs in session mode
            // because tagged lines are taken anywhere.
            windows = answers.indices.map { turnWindow(all, answers, it) }
        }
        // Maps each answer's filtered index to its 1-based turn, so only GOVERNOR messages get a
        // "turn" field.
        val answerTurn = answers.withIndex().associate { (i, pos) -> pos to (i + 1) }

        // ── 로그 슬라이스 (필요할 때만) ──
        val needLog = "engineLog" in include || "creditUsage" in include
        // Logs are read once. creditUsage reuses the same lines through isUsageLine instead of
        // reading them again.
        val logSlice: LogSlice? =
            if (needLog && input.logDir != null) sliceLog(input.logDir, input.sessionId, windows, kind == "session", input.zone)
            else null

        // ── 본문 조립 ──
        val nowIso = Instant.now().toString()
        val json = buildJsonObject {
            put("format", FORMAT)
            put("kind", kind)
            if (turnNo != null) put("turn", turnNo)
            // The note is cut to 2000 characters before masking.
            put("note", maskNote(input.note.take(2000)) ?: "")
            putJsonArray("include") { include.forEach { add(it) } }
            put("createdAt", nowIso)
            putJsonObject("app") {
                put("version", input.appVersion)
                put("edition", input.edition)
                put("platform", input.platform)
                put("locale", input.locale)
            }
            if (input.model != null) put("model", input.model)
            putJsonObject("session") {
                put("id", input.sessionId)
                put("title", maskNote(input.title))
                put("createdAt", input.sessionCreatedAt)
                put("turnCount", answers.size)
            }
            if ("conversation" in include) putJsonArray("messages") {
                for (i in picked) {
                    val msg = all[i]
                    addJsonObject {
                        put("role", msg.role)
                        answerTurn[i]?.let { put("turn", it) }
                        put("timestamp", msg.timestamp)
                        put("content", maskNote(msg.content))
                        // steps appear only when metadata parses as a JSON array. Each string leaf
                        // is masked on its own, so the array keeps its structure.
                        steps(msg.metadata)?.let { put("steps", maskElement(it) { s -> mask(s, secrets, governorMask) }) }
                    }
                }
            }
            if ("engineLog" in include && logSlice != null) putJsonObject("engineLog") {
                putJsonArray("files") { logSlice.files.forEach { add(it) } }
                put("bytes", logSlice.bytes)
                put("truncated", logSlice.truncated)
                put("droppedLines", logSlice.droppedLines)
                putJsonArray("lines") { logSlice.lines.forEach { add(maskNote(it)) } }
            }
            // The section is written even when no log was read; its lines array is then empty.
            if ("creditUsage" in include) putJsonObject("creditUsage") {
                put("sessionCredits", input.sessionCredits)
                putJsonArray("lines") {
                    logSlice?.lines?.filter { isUsageLine(it) }?.forEach { add(maskNote(it)) }
                }
            }
            if ("files" in include) putJsonArray("files") {
                for ((name, size) in input.files) addJsonObject {
                    put("name", maskNote(name))
                    put("size", size)
                }
            }
        }

        // ── 마스킹: 직렬화 텍스트에 masker → 결과가 JSON 으로 읽히지 않으면 raw 사용 ──
        val raw = json.toString()
        // A second pass over the whole text also reaches fields never masked one by one, such as
        // the session id, app fields and log file names.
        val masked = mask(raw, secrets, governorMask)
        // If masking changed the text and the result no longer parses as JSON, the field-masked
        // serialization is kept instead.
        val finalText = if (masked == raw) raw else {
            if (runCatching { Json.parseToJsonElement(masked) }.isSuccess) masked else raw
        }
        // Re-parsed so that the json, text and preview in Built all come from the same final
        // string.
        val finalJson = Json.parseToJsonElement(finalText).jsonObject
        return Built(finalJson, finalText, preview(finalJson, finalText))
    }

    /** preview — 본문에서 파생. */
    fun preview(json: JsonObject, text: String): JsonObject = buildJsonObject {
        put("kind", json["kind"] ?: JsonNull)
        if (json["turn"] != null) put("turn", json["turn"]!!)
        // Both sizes are computed from the final text, so gzipBytes compresses it a second time
        // here.
        val totalBytes = text.toByteArray(Charsets.UTF_8).size
        put("totalBytes", totalBytes)
        put("gzipBytes", gzipBytes(text).size)
        if (json["app"] != null) put("app", json["app"]!!)
        if (json["model"] != null) put("model", json["model"]!!)
        put("include", json["include"] ?: JsonArray(emptyList()))
        putJsonObject("items") {
            // messages/engineLog/files 는 본문에서 파생.
            val msgCount = (json["messages"] as? JsonArray)?.size ?: 0
            put("messageCount", msgCount)
            val engine = json["engineLog"] as? JsonObject
            if (engine != null) {
                put("engineLogLines", engine["lines"]?.jsonArray?.size ?: 0)
                put("engineLogFiles", engine["files"]?.jsonArray?.size ?: 0)
                // Works whether truncated is stored as a bare boolean or a quoted string, because
                // surrounding quotes are trimmed before parsing.
                put("logTruncated", engine["truncated"]?.toString()?.trim('"')?.toBoolean() ?: false)
            }
            val files = json["files"] as? JsonArray
            if (files != null) put("filesCount", files.size)
        }
    }

    // ── 마스킹 ──

    /**
     * Problem Report 전용 masker: ApiAuthVault 리터럴 → 추가 시크릿 → 콜백 →
     * [SecretMask] → 키 모양 패턴.
     */
    fun mask(
        text: String,
        extraSecrets: Collection<String> = emptyList(),
        governorMask: (String) -> String = { it },
    ): String {
        if (text.isEmpty()) return text
        // Steps run in order and each sees the previous output: vault literals, extra secrets, the
        // callback (its exceptions are ignored), SecretMask, then KEY_SHAPES.
        var t = text
        // 1. 저장된 모든 시크릿 원문 — 어떤 패턴에도 안 걸리는 키도 잡힌다
        for (s in ApiAuthVault.literalSecrets(t)) t = t.replace(s, "***")
        // 1b. 추가 시크릿 (4자 이상)
        for (s in extraSecrets) if (s.length >= 4 && s in t) t = t.replace(s, "***")
        // 2. 콜백 치환 (실패하면 그대로)
        t = runCatching { governorMask(t) }.getOrDefault(t)
        // 3. SecretMask 패턴
        t = SecretMask.mask(t)
        // 4. 키 모양 백스톱
        for (re in KEY_SHAPES) t = re.replace(t) { "***" }
        return t
    }

    /** 구조 보존 마스킹: 문자열 리프에만 [f] 적용. */
    private fun maskElement(e: JsonElement, f: (String) -> String): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { maskElement(it.value, f) })
        is JsonArray -> JsonArray(e.map { maskElement(it, f) })
        is JsonPrimitive -> if (e.isString) JsonPrimitive(f(e.content)) else e
    }

    /** 메시지 metadata 를 JSON 배열로 읽는다. 비었거나 배열이 아니면 null. */
    private fun steps(metadata: String?): JsonArray? {
        if (metadata.isNullOrBlank()) return null
        // Invalid JSON, or JSON that is not an array, yields null instead of throwing.
        return runCatching { Json.parseToJsonElement(metadata) as? JsonArray }.getOrNull()
    }

    /**
     * "[USAGE" has no closing bracket, so any tag beginning that way matches.
     */
    private fun isUsageLine(line: String): Boolean = "[USAGE" in line || "[CREDITS]" in line

    /**
     * Example: previous answer at 1_000_000 and this one at 5_000_000 gives start = max(1_000_001,
     * 3_200_000) = 3_200_000 and end 5_003_000. For the first answer only the 30-minute limit
     * applies.
     */
    private fun turnWindow(all: List<Message>, answers: List<Int>, ai: Int): LongRange {
        val end = all[answers[ai]].timestamp
        val prev = if (ai > 0) all[answers[ai - 1]].timestamp + 1 else Long.MIN_VALUE
        val start = maxOf(prev, end - MAX_TURN_WINDOW_MS)
        return start..(end + TURN_TAIL_MS)
    }

    /**
     * [dir] 의 서버 로그에서 [windows] 구간 라인과 세션 태그 라인을 모은다.
     * 다른 세션 태그가 붙은 라인은 제외. 총량이 [maxBytes] 를 넘으면 앞쪽을 자른다.
     */
    fun sliceLog(
        dir: File,
        sessionId: String,
        windows: List<LongRange>,
        includeTaggedAnywhere: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
        maxBytes: Int = MAX_LOG_BYTES,
    ): LogSlice {
        // In turn mode with no windows, no line could qualify, so no files are opened.
        if (windows.isEmpty() && !includeTaggedAnywhere) {
            return LogSlice(emptyList(), 0, false, 0, emptyList())
        }
        // Matching is a plain substring test against the lowercased line, using only the first
        // eight characters of the id.
        val tag = sessionId.take(8).lowercase()
        val minT = windows.minOfOrNull { it.first } ?: Long.MIN_VALUE
        val maxT = windows.maxOfOrNull { it.last } ?: Long.MAX_VALUE
        // Keeps only files whose names match FILE_RE and whose dates parse, sorted oldest first.
        val dated = (dir.listFiles() ?: emptyArray()).mapNotNull { f ->
            FILE_RE.find(f.name)?.let { match ->
                val date = runCatching { LocalDate.parse(match.groupValues[1], DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
                date?.let { d -> d to f }
            }
        }.sortedBy { it.first }
        // Example: files dated 0101, 0103 and 0105, with a window from 0102 to 0104. fromDate is
        // 0101, so 0101 and 0103 are read, because 0101 may still hold lines from 0102. Session
        // mode reads every file.
        val files = if (!includeTaggedAnywhere && minT != Long.MIN_VALUE) {
            val startDate = Instant.ofEpochMilli(minT).atZone(zone).toLocalDate()
            val endDate = if (maxT == Long.MAX_VALUE) LocalDate.MAX
            else Instant.ofEpochMilli(maxT).atZone(zone).toLocalDate()
            // 시작 시각이 든 파일(그 날짜 이전 마지막 파일)부터
            val fromDate = dated.lastOrNull { it.first <= startDate }?.first ?: LocalDate.MIN
            dated.filter { it.first >= fromDate && it.first <= endDate }
        } else {
            dated
        }

        val out = ArrayList<String>()
        for ((date, f) in files) {
            var day = date
            var lastTod: LocalTime? = null
            // Lines without a time prefix, such as stack trace lines, inherit the last parsed
            // time. Before the first prefix, cur is null and the line is outside every window.
            var cur: Long? = null
            f.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (raw in lines) {
                    val t = TIME_RE.find(raw)
                    if (t != null) {
                        val tod = LocalTime.of(
                            t.groupValues[1].toInt(),
                            t.groupValues[2].toInt(),
                            t.groupValues[3].toInt(),
                            t.groupValues[4].toInt() * 1_000_000,
                        )
                        // 시각이 크게 되감기면 자정을 넘긴 것으로 본다
                        val prevTod = lastTod
                        // For 23:59:58 followed by 00:00:01, the backward jump is about 24h, which
                        // is over 12h, so the day advances. Smaller backward steps stay on the
                        // same day.
                        if (prevTod != null && prevTod.toNanoOfDay() - tod.toNanoOfDay() > 12L * 3600 * 1_000_000_000) day = day.plusDays(1)
                        lastTod = tod
                        cur = LocalDateTime.of(day, tod).atZone(zone).toInstant().toEpochMilli()
                    }
                    val lower = raw.lowercase()
                    val mine = tag in lower
                    val inWindow = cur?.let { c -> windows.any { c in it } } ?: false
                    // Lines with this session's tag are taken anywhere in session mode, but only
                    // inside a window in turn mode. Other lines need a window and no session tag
                    // naming a different id.
                    val take = if (mine) {
                        includeTaggedAnywhere || inWindow
                    } else {
                        inWindow && SESSION_TAG_RE.findAll(raw).none { it.groupValues[1].lowercase() != tag }
                    }
                    if (take) {
                        // Overlong lines are cut to MAX_LINE_CHARS, with the number of removed
                        // characters appended.
                        out.add(
                            if (raw.length > MAX_LINE_CHARS) raw.take(MAX_LINE_CHARS) + " …(+${raw.length - MAX_LINE_CHARS}자)"
                            else raw
                        )
                    }
                }
            }
        }

        // Counts from the newest line backward, adding UTF-8 size plus one for the newline, and
        // stops before exceeding maxBytes. Example: maxBytes 10 and three 4-byte lines: each costs
        // 5, so the totals are 5, 10, then 15 > 10, giving keepFrom=1.
        var total = 0
        var keepFrom = out.size
        while (keepFrom > 0) {
            val b = out[keepFrom - 1].toByteArray(Charsets.UTF_8).size + 1
            if (total + b > maxBytes) break
            total += b
            keepFrom--
        }
        // The notice line is prepended to the kept lines but is not counted in total.
        val kept = if (keepFrom == 0) out else ArrayList(out.subList(keepFrom, out.size)).also {
            it.add(0, "…(앞쪽 ${keepFrom}줄은 ${maxBytes / 1024 / 1024}MB 상한으로 잘림)")
        }
        // droppedLines equals keepFrom. files lists every file read, even one that contributed no
        // lines.
        return LogSlice(kept, total, keepFrom > 0, keepFrom, files.map { it.second.name })
    }

    fun gzipBytes(text: String): ByteArray {
        val bos = ByteArrayOutputStream()
        // use closes the gzip stream, which writes the trailer before the buffer is read.
        GZIPOutputStream(bos).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        return bos.toByteArray()
    }
}
