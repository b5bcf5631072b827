/*
 * Builds a diagnostic problem report for one chat session, either for a single answered turn or
 * for the whole session, as a masked JSON text plus a size preview. build keeps only USER and
 * GOVERNOR messages and picks the messages to include. It derives one time window per GOVERNOR
 * answer and hands the windows to readLogTail, which scans dated engine log files and keeps lines
 * tied to the session or to those windows. Every string is masked through maskSecrets as it goes
 * into the JSON, and then the serialized text is masked once more as a whole. The preview and the
 * gzip size are always computed from that final text.
 */
package io.soltemex.server.report

import io.soltemex.governor.ApiAuthSupport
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

object ProblemReport {

    const val FORMAT_ID = "soltemex-problem-report/1"
    // 엔진로그 한 줄 상한 (글자 수)
    const val MAX_LINE_CHARS = 4000
    // 첨부 로그 바이트 한도. 초과 시 최신 꼬리만 남김 + truncated
    const val MAX_ATTACHMENT_BYTES = 2 * 1024 * 1024
    // 턴 구간 — GOVERNOR 답 시각에서 앞으로 최대 30분, 직전 답 이후부터
    const val SESSION_WINDOW_MS = 30L * 60 * 1000
    const val SESSION_PADDING_MS = 3_000L         // 답 시각 뒤로 3초 넓힘

    // 허용되는 include 항목
    val DEFAULT_INCLUDE = setOf("conversation", "engineLog", "creditUsage", "files")

    // 입력에서 include 미지정 시 기본 선택
    val PRESELECTED_INCLUDE = setOf("conversation", "engineLog", "creditUsage")

    /**
     * 리포트 조립 입력
     */
    data class ReportInput(
        val kind: String,                // "turn" | "session"
        val turn: Int? = null,           // 1-base, kind=turn (미지정 → 최신 GOVERNOR)
        val at: Long? = null,            // kind=turn — 대상 GOVERNOR 메시지 timestamp 로 턴 지목
        val note: String = "",
        val include: Set<String> = PRESELECTED_INCLUDE,
        // 세션 메타·대화
        val sessionId: String,
        val title: String? = null,
        val sessionCreatedAt: String? = null,
        // 앱 정보
        val locale: String? = null,
        val appVersion: String? = null,
        val edition: String? = null,
        val platform: String? = null,
        val model: String? = null,
        val messages: List<ChatMessage> = emptyList(),
        // 엔진로그 — logDir 지정 시 readLogTail 로 읽음
        val logDir: File? = null,
        val sessionCredits: Long? = null,
        // 첨부 파일 메타 — name·size
        val files: List<Pair<String, Long>> = emptyList(),
        // 마스킹 대조용 추가 시크릿
        val extraSecrets: Collection<String> = emptyList(),
        // 엔진로그 라인 타임스탬프 해석용 zone
        val zone: ZoneId = ZoneId.systemDefault()
    )

    /**
     * build drops every message whose role is not exactly USER or GOVERNOR; metadata is only used
     * when it parses as a JSON array, otherwise it is ignored.
     */
    data class ChatMessage(
        val role: String,            // EXECUTOR/GOVERNOR/USER/SYSTEM 중 GOVERNOR·USER만 채택
        val content: String,
        val timestamp: Long,         // epoch ms
        val metadata: String? = null // JSON 문자열
    )

    /** 입력 오류 */
    class InvalidInputException(message: String) : IllegalArgumentException(message)

    /**
     * 조립 산출 — text 는 마스킹·변환을 거친 최종 본문이며 미리보기 totalBytes 도 이 text 기준
     */
    class ReportOutput(
        val json: JsonObject,
        val text: String,
        val preview: JsonObject
    ) {
        // Compresses the same text that the preview's totalBytes measured; each call compresses it
        // again.
        fun gzipText(): ByteArray = gzip(text)
    }

    /**
     * transform is applied inside maskSecrets to every masked string, after literal secret
     * replacement and before the pattern masks. If transform throws, that string is kept
     * unchanged.
     */
    fun build(input: ReportInput, transform: (String) -> String = { it }): ReportOutput {
        val kind = input.kind.lowercase()
        if (kind != "turn" && kind != "session") {
            throw InvalidInputException("kind 는 turn 또는 session")
        }
        // Unknown include names are dropped silently. An empty result still yields format, app and
        // session data, but no content sections.
        val include = input.include.filter { it in DEFAULT_INCLUDE }.toSet()
        // Uses the same minimum length of 4 that maskSecrets checks, so shorter entries are never
        // replaced.
        val secrets = input.extraSecrets.filter { it.length >= 4 }.toSet()
        val convo = input.messages.filter { it.role == "USER" || it.role == "GOVERNOR" }
        // These are indices into convo, not into input.messages, so positions shift when other
        // roles are filtered out.
        val governorIdx = convo.indices.filter { convo[it].role == "GOVERNOR" }

        val selected: List<Int>
        val turnNumber: Int?
        val windows: List<LongRange>
        if (kind == "turn") {
            // Turn mode needs at least one answer; session mode accepts a conversation with none.
            if (governorIdx.isEmpty()) {
                throw InvalidInputException("이 대화에 아직 답이 없음")
            }
            val pos = when {
                // Matches the exact epoch-ms timestamp; if several answers share it, the first one
                // wins.
                input.at != null ->
                    governorIdx.indexOfFirst { convo[it].timestamp == input.at }.takeIf { it >= 0 }
                        ?: throw InvalidInputException("그 시각의 답이 없음")
                // turn is 1-based, so 0 or any value above the answer count throws. at takes
                // precedence when both are given.
                input.turn != null ->
                    (input.turn - 1).takeIf { it in governorIdx.indices }
                        ?: throw InvalidInputException("turn 범위 밖 (1.." + governorIdx.size + ")")
                else -> governorIdx.lastIndex
            }
            val govIndex = governorIdx[pos]
            // Only messages after the previous answer belong to this turn. Example: roles
            // U,G,U,U,G give governorIdx=[1,4]; for turn 2, pos=1 and the scan runs 3 downTo 2, so
            // userIndex=3 and selected=[3,4].
            val prevBoundary = if (pos > 0) governorIdx[pos - 1] else -1
            // 직전 답 이후의 마지막 USER 메시지가 이 턴의 질문
            val userIndex = (govIndex - 1 downTo prevBoundary + 1).firstOrNull { convo[it].role == "USER" }
            // If there is no USER message between the two answers, only the answer is selected.
            selected = listOfNotNull(userIndex, govIndex)
            turnNumber = pos + 1
            windows = listOf(turnWindow(convo, governorIdx, pos))
        } else {
            // Session mode keeps every USER/GOVERNOR message. It builds one window per answer;
            // with no answers the list is empty, and readLogTail still reads the logs because
            // keepAll is true.
            selected = convo.indices.toList()
            turnNumber = null
            windows = governorIdx.indices.map { turnWindow(convo, governorIdx, it) }
        }
        // 메시지 인덱스 → 턴 번호 (GOVERNOR 답 기준)
        val turnOf = governorIdx.withIndex().associate { (i, idx) -> idx to i + 1 }

        // The log is read for creditUsage too, because credit lines are filtered out of this same
        // tail.
        val tail = if ((include.contains("engineLog") || include.contains("creditUsage")) && input.logDir != null) {
            readLogTail(input.logDir, input.sessionId, windows, kind == "session", input.zone)
        } else {
            null
        }

        // This is the report's generation time, not the session's; sessionCreatedAt is passed
        // through separately.
        val createdAt = Instant.now().toString()
        val json = buildJsonObject {
            put("format", FORMAT_ID)
            put("kind", kind)
            turnNumber?.let { put("turn", it) }
            // The note is cut to 2000 characters before masking, so masking may lengthen or
            // shorten the stored text.
            put("note", maskOrNull(input.note.take(2000), secrets, transform) ?: "")
            putJsonArray("include") {
                include.forEach { add(it) }
            }
            put("createdAt", createdAt)
            putJsonObject("app") {
                // Null app fields are written as JSON null rather than being omitted.
                put("version", input.appVersion)
                put("edition", input.edition)
                put("platform", input.platform)
                put("locale", input.locale)
            }
            input.model?.let { put("model", it) }
            putJsonObject("session") {
                put("id", input.sessionId)
                put("title", maskOrNull(input.title, secrets, transform))
                put("createdAt", input.sessionCreatedAt)
                put("turns", governorIdx.size)
            }
            if (include.contains("conversation")) {
                putJsonArray("messages") {
                    for (idx in selected) {
                        val msg = convo[idx]
                        addJsonObject {
                            // Only GOVERNOR messages carry a turn field; USER messages have none.
                            turnOf[idx]?.let { put("turn", it) }
                            put("role", msg.role)
                            put("content", maskOrNull(msg.content, secrets, transform))
                            put("timestamp", msg.timestamp)
                            // Every string inside the metadata array is masked, including nested
                            // object values, while keys and non-string values stay as they are.
                            parseJsonArray(msg.metadata)?.let { files ->
                                put("files", mapStrings(files) { s -> maskSecrets(s, secrets, transform) })
                            }
                        }
                    }
                }
            }
            if (include.contains("engineLog") && tail != null) {
                putJsonObject("engineLog") {
                    putJsonArray("files") { tail.files.forEach { add(it) } }
                    put("bytes", tail.bytes)
                    put("truncated", tail.truncated)
                    put("droppedLines", tail.droppedLines)
                    // Each log line is masked on its own, after the byte budget was applied, so
                    // masked lengths no longer match bytes.
                    putJsonArray("lines") { tail.lines.forEach { add(maskOrNull(it, secrets, transform)) } }
                }
            }
            if (include.contains("creditUsage")) {
                putJsonObject("creditUsage") {
                    put("sessionCredits", input.sessionCredits)
                    putJsonArray("lines") {
                        // Credit lines come from the already truncated tail, so some may have been
                        // dropped. Without a logDir the lines array is empty and sessionCredits
                        // may be null.
                        tail?.lines?.filter { hasCreditMarker(it) }?.forEach { add(maskOrNull(it, secrets, transform)) }
                    }
                }
            }
            if (include.contains("files")) {
                putJsonArray("files") {
                    for ((name, size) in input.files) {
                        addJsonObject {
                            put("name", maskOrNull(name, secrets, transform))
                            put("size", size)
                        }
                    }
                }
            }
        }

        // 직렬화된 본문 전체를 한 번 더 마스킹 — 결과가 JSON 으로 깨지면 원본 유지
        val raw = json.toString()
        // The second pass also catches values that only match across the whole serialized text. A
        // replacement can break JSON escaping, so the masked text is kept only if it still parses.
        val masked = maskSecrets(raw, secrets, transform)
        val text = if (masked == raw) {
            raw
        } else {
            if (runCatching { Json.parseToJsonElement(masked) }.isSuccess) masked else raw
        }
        // Parsing the chosen text back makes the returned JsonObject exactly match the text.
        val finalJson = Json.parseToJsonElement(text).jsonObject
        return ReportOutput(finalJson, text, buildPreview(finalJson, text))
    }

    /**
     * totalBytes counts UTF-8 bytes, and gzipBytes compresses the full text again. The items
     * entries are counts of array elements, and a section absent from the JSON is simply missing
     * from items.
     */
    fun buildPreview(json: JsonObject, text: String): JsonObject = buildJsonObject {
        put("kind", json["kind"] ?: JsonNull)
        json["turn"]?.let { put("turn", it) }
        put("totalBytes", text.toByteArray(Charsets.UTF_8).size)
        put("gzipBytes", gzip(text).size)
        json["app"]?.let { put("app", it) }
        json["model"]?.let { put("model", it) }
        put("include", json["include"] ?: JsonArray(emptyList()))
        putJsonObject("items") {
            (json["messages"] as? JsonArray)?.let { put("messages", it.size) }
            ((json["engineLog"] as? JsonObject)?.get("lines") as? JsonArray)?.let { put("engineLog", it.size) }
            ((json["creditUsage"] as? JsonObject)?.get("lines") as? JsonArray)?.let { put("creditUsage", it.size) }
            (json["files"] as? JsonArray)?.let { put("files", it.size) }
        }
    }

    /**
     * Masking runs in a fixed order: candidate secrets found by ApiAuthSupport in the value, the
     * extra secrets, transform, SecretMask, and then SECRET_PATTERNS. Candidates are collected
     * from the value before any replacement.
     */
    fun maskSecrets(
        value: String,
        extraSecrets: Collection<String> = emptyList(),
        transform: (String) -> String = { it }
    ): String {
        // An empty value skips the transform as well.
        if (value.isEmpty()) return value
        var out = value
        // ApiAuthSupport 가 찾은 시크릿 후보 치환
        for (secret in ApiAuthSupport.extractSecretCandidates(out)) {
            out = out.replace(secret, "***")
        }
        for (extra in extraSecrets) {
            // Entries under 4 characters are ignored here too, so callers that bypass build get
            // the same threshold.
            if (extra.length >= 4 && extra in out) {
                out = out.replace(extra, "***")
            }
        }
        // 변환 실패 시 변환 전 문자열 유지
        out = runCatching { transform(out) }.getOrDefault(out)
        out = SecretMask.mask(out)
        for (pattern in SECRET_PATTERNS) {
            out = pattern.replace(out) { m ->
                val value = m.value
                when {
                    // Example: a 24-character match such as "sk-abcdefghijklmnopqrstu" becomes
                    // "sk-abc***rstu". Matches of 10 characters or fewer are fully hidden, and
                    // matches containing a credit marker are left unchanged.
                    value.length <= 10 -> "***"
                    hasCreditMarker(value) -> value
                    else -> value.take(6) + "***" + value.takeLast(4)
                }
            }
        }
        return out
    }


    /** mapStrings — JsonPrimitive 내부 문자열만 치환 (키·숫자·불리언 미변형) */
    internal fun mapStrings(element: JsonElement, transform: (String) -> String): JsonElement = when (element) {
        is JsonPrimitive -> if (element.isString) JsonPrimitive(transform(element.content)) else element
        is JsonObject -> JsonObject(element.mapValues { mapStrings(it.value, transform) })
        is JsonArray -> JsonArray(element.map { mapStrings(it, transform) })
    }

    /**
     * Returns null for null, blank or malformed input, and also for valid JSON that is not an
     * array.
     */
    internal fun parseJsonArray(raw: String?): JsonArray? {
        if (raw.isNullOrBlank()) return null
        return runCatching { Json.parseToJsonElement(raw) as? JsonArray }.getOrNull()
    }

    /**
     * This is a plain substring test, so a marker anywhere in the line counts. maskSecrets also
     * uses it to spare pattern matches that contain a marker.
     */
    internal fun hasCreditMarker(line: String): Boolean =
        line.contains("[USAGE") || line.contains("[CREDITS]")

    // 턴 시간 구간 — 직전 답 직후 또는 답 30분 전 중 늦은 쪽부터, 답 3초 뒤까지
    private fun turnWindow(convo: List<ChatMessage>, governorIdx: List<Int>, pos: Int): LongRange {
        val answeredAt = convo[governorIdx[pos]].timestamp
        // Example: previous answer at 1,000,000 ms, this answer at 2,000,000 ms. start =
        // max(1,000,001, 200,000) = 1,000,001, and the end is 2,003,000. For the first answer only
        // the 30-minute bound applies, and neighbouring windows can overlap by the 3-second
        // padding.
        val start = maxOf(
            if (pos > 0) convo[governorIdx[pos - 1]].timestamp + 1L else Long.MIN_VALUE,
            answeredAt - SESSION_WINDOW_MS
        )
        return start..(answeredAt + SESSION_PADDING_MS)
    }

    // ===== 엔진로그 — sessionId/시간 구간 매칭 + tail 절단 =====

    private val LOG_FILE_PATTERN = Regex("""^soltemex-server-(\d{8})\.log$""")
    /**
     * A line must start with HH:MM:SS.mmm followed by a space to carry a time. Other lines inherit
     * the last parsed time from the same file.
     */
    private val LINE_TIME_PATTERN = Regex("""^(\d{2}):(\d{2}):(\d{2})\.(\d{3}) """)
    /**
     * Captures the 8 hex characters after a session key, case-insensitively. Only this prefix
     * length is compared with sid.
     */
    private val SESSION_ID_PATTERN =
        Regex("""(?i)\b(?:session|sessionId|session_id|sid)\s*[=:]\s*([0-9a-f]{8})""")

    /**
     * bytes counts UTF-8 bytes plus one per line for the newline, and excludes the truncation
     * notice. droppedLines is the number of leading lines cut. files lists every scanned file,
     * even one that yielded no line.
     */
    class TailResult(
        val lines: List<String>,
        val bytes: Int,
        val truncated: Boolean,
        val droppedLines: Int,
        val files: List<String>
    )

    /**
     * 엔진로그 읽기 + tail 절단 — sessionId 포함 라인 또는 시간 구간 안의 라인을 채택하고
     * 오름차순을 유지한다. 용량 초과 시 최신 라인 유지 + 앞쪽 절단
     */
    fun readLogTail(
        logDir: File,
        sessionId: String,
        windows: List<LongRange>,
        keepAll: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
        maxBytes: Int = MAX_ATTACHMENT_BYTES
    ): TailResult {
        // Nothing can match without windows unless keepAll is set, so no file is opened.
        if (windows.isEmpty() && !keepAll) {
            return TailResult(emptyList(), 0, false, 0, emptyList())
        }
        // Session ids are matched by their first 8 characters, lowercased, as a substring of the
        // lowercased line.
        val sid = sessionId.take(8).lowercase()
        val winStart = windows.minOfOrNull { it.first } ?: Long.MIN_VALUE
        val winEnd = windows.maxOfOrNull { it.last } ?: Long.MAX_VALUE

        // 파일명의 날짜(yyyyMMdd)로 로그 파일 목록 구성
        val datedFiles = (logDir.listFiles() ?: emptyArray()).mapNotNull { file ->
            val m = LOG_FILE_PATTERN.find(file.name) ?: return@mapNotNull null
            // File names that match the pattern but whose digits are no valid calendar date are
            // skipped.
            val date = runCatching {
                LocalDate.parse(m.groupValues[1], DateTimeFormatter.BASIC_ISO_DATE)
            }.getOrNull() ?: return@mapNotNull null
            date to file
        }.sortedBy { it.first }

        // Session mode, and any call without windows, scans every dated file.
        val targetFiles = if (keepAll || winStart == Long.MIN_VALUE) {
            datedFiles
        } else {
            val startDate = Instant.ofEpochMilli(winStart).atZone(zone).toLocalDate()
            val endDate = if (winEnd == Long.MAX_VALUE) {
                LocalDate.MAX
            } else {
                Instant.ofEpochMilli(winEnd).atZone(zone).toLocalDate()
            }
            // 시작일 이전 가장 가까운 파일부터 (그 파일에 시작 구간이 이어져 있을 수 있음)
            val previousDay = datedFiles.lastOrNull { it.first <= startDate }?.first ?: LocalDate.MIN
            // Example: files for days 10, 12 and 15 with a window on day 13 give previousDay=12
            // and endDate=13, so only the day-12 file is read, since its lines may run past
            // midnight.
            datedFiles.filter { it.first >= previousDay && it.first <= endDate }
        }

        val collected = mutableListOf<String>()
        for ((fileDate, file) in targetFiles) {
            // Date rollover state is reset per file, starting from the date in the file name.
            var currentDate = fileDate
            var lastTime: LocalTime? = null
            var lastTsMs: Long? = null
            file.bufferedReader(Charsets.UTF_8).useLines { lines ->
                for (line in lines) {
                    val tm = LINE_TIME_PATTERN.find(line)
                    if (tm != null) {
                        val (h, mi, s, ms) = tm.destructured
                        val lineTime = LocalTime.of(h.toInt(), mi.toInt(), s.toInt(), ms.toInt() * 1_000_000)
                        // 라인 시각이 12시간 넘게 되돌아가면 날짜가 넘어간 것으로 본다
                        if (lastTime != null && lastTime!!.toNanoOfDay() - lineTime.toNanoOfDay() > 12L * 3600 * 1_000_000_000) {
                            currentDate = currentDate.plusDays(1)
                        }
                        lastTime = lineTime
                        // Lines before the first timestamped line in a file have no time, so they
                        // can only be taken through a session-id match.
                        lastTsMs = LocalDateTime.of(currentDate, lineTime)
                            .atZone(zone)
                            .toInstant()
                            .toEpochMilli()
                    }
                    val lowered = line.lowercase()
                    val sessionMatch = sid in lowered
                    val timeMatch = lastTsMs?.let { ts -> windows.any { ts in it } } ?: false
                    // 시간 구간 안이라도 다른 세션의 sid 가 명시된 라인은 제외
                    val take = if (sessionMatch) {
                        // In session mode, lines naming this session are kept at any time; in turn
                        // mode they must also fall inside a window.
                        keepAll || timeMatch
                    } else {
                        // A line with no session id at all passes, because all() on an empty
                        // sequence is true. A line naming any other id is excluded.
                        timeMatch && SESSION_ID_PATTERN.findAll(line).all {
                            it.groupValues[1].lowercase() == sid
                        }
                    }
                    if (take) {
                        // 초장문 라인 절단
                        collected += if (line.length > MAX_LINE_CHARS) {
                            // The suffix reports how many characters were removed, so a stored
                            // line can be slightly longer than MAX_LINE_CHARS.
                            line.take(MAX_LINE_CHARS) + " …(+${line.length - MAX_LINE_CHARS}자)"
                        } else {
                            line
                        }
                    }
                }
            }
        }

        fun sizeOf(lines: List<String>): Int =
            lines.sumOf { it.toByteArray(Charsets.UTF_8).size + 1 }

        val totalBytes = sizeOf(collected)
        if (totalBytes <= maxBytes) {
            return TailResult(collected, totalBytes, false, 0, targetFiles.map { it.second.name })
        }

        // 최신 유지 — 뒤에서부터 바이트 예산 이내까지 역순 채집, 잘린 앞쪽은 안내 라인으로 표시
        var usedBytes = 0
        var keepFrom = collected.size
        // Walks from the newest line backwards until the next line would exceed the budget.
        // Example: maxBytes 10 and line sizes 4,5,3 keep 3 and 5 (8 bytes), then stop at 4, so
        // keepFrom=1.
        for (i in collected.indices.reversed()) {
            val lineBytes = collected[i].toByteArray(Charsets.UTF_8).size + 1
            if (usedBytes + lineBytes > maxBytes) break
            usedBytes += lineBytes
            keepFrom = i
        }
        val tailed = if (keepFrom == 0) {
            collected
        } else {
            val trimmed = collected.subList(keepFrom, collected.size).toMutableList()
            // The notice is inserted in front of the kept lines and is not counted in usedBytes.
            // Its MB figure is maxBytes divided by 1024 twice using integer division.
            trimmed.add(0, "…(앞쪽 ${keepFrom}줄은 ${maxBytes / 1024 / 1024}MB 상한으로 잘림)")
            trimmed
        }
        return TailResult(tailed, usedBytes, keepFrom > 0, keepFrom, targetFiles.map { it.second.name })
    }

    // ===== 본문 조립 =====

    // 본문 gzip — 미리보기 gzipBytes 와 전송용
    fun gzip(text: String): ByteArray = ByteArrayOutputStream().also { out ->
        GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
    }.toByteArray()

    /**
     * A null input stays null, which the JSON builders write as JSON null.
     */
    private fun maskOrNull(
        s: String?,
        secrets: Set<String>,
        transformTemplate: (String) -> String
    ): String? =
        s?.let { maskSecrets(it, secrets, transformTemplate) }

    /** [maskOrNull] in the argument order of the section builders (FileEntryBuilder, Redact, …). */
    internal fun maskNullable(secrets: Set<String>, mask: (String) -> String, s: String?): String? = maskOrNull(s, secrets, mask)

    /**
     * Patterns are applied in list order to text already processed by SecretMask. The last two use
     * lookbehind, so only the value after a bearer prefix or a key-like name is replaced and the
     * name itself stays visible.
     */
    private val SECRET_PATTERNS: List<Regex> = listOf(
        Regex("""\bsk-(?:ant-|proj-)?[A-Za-z0-9_\-]{16,}"""),
        Regex("""\bAIza[0-9A-Za-z_\-]{30,}"""),
        Regex("""\bgh[pousr]_[A-Za-z0-9]{20,}"""),
        Regex("""\bxox[abprs]-[A-Za-z0-9\-]{10,}"""),
        Regex("""\bAKIA[0-9A-Z]{16}\b"""),
        Regex("""\beyJ[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]{8,}"""),
        Regex("""(?i)(?<=\bbearer\s)[A-Za-z0-9._~+/=\-]{16,}"""),
        Regex("""(?i)(?<=["']?(?:password|passwd|pwd|secret|api_?key|access_?token|refresh_?token)["']?\s{0,3}[:=]\s{0,3}["']?)[^\s"',}]{4,}""")
    )
}
