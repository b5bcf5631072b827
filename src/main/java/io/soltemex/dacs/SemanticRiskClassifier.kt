/*
 * Assigns a DACSRiskLevel to a tool call in two passes. The tool name first picks a base level
 * from fixed name sets and a prefix rule. Then, for http_request, git_command, db_query and
 * shell_run, the JSON input is read and the base is replaced outright by a level taken from the
 * HTTP method and URL, the git subcommand, the SQL text or the shell command. That replacement can
 * lower the level as well as raise it: an http GET ends as INFO. The object keeps no mutable
 * state, and describe only maps a level to a fixed label.
 */
package io.soltemex.dacs

import io.soltemex.hazard.OsHazardGuard
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * ✅ SemanticRiskClassifier — 의미론적 위험 분류기
 *
 * 도구 이름과 입력 파라미터를 직접 분석해 "무엇을 실행하는가"로 위험도를 판정한다.
 *
 *   예: db_query("DROP TABLE users") → CRITICAL
 *   예: http_request(DELETE /api/orders/123) → CRITICAL
 *
 * 위험 계층:
 *   INFO     → 읽기 전용, 상태 변경 없음
 *   CAUTION  → 로컬 변경 가능, 되돌릴 수 있음 (파일 수정)
 *   WARNING  → 외부 시스템 변경, 대량 변경 (API POST 1건, git push)
 *   CRITICAL → 비가역적, 대규모 파괴 (DROP TABLE, WHERE 없는 UPDATE, 결제)
 */
object SemanticRiskClassifier {

    // ── 도구별 기본 위험 등급 ─────────────────────────────────────────────

    private val INFO_TOOLS = setOf(
        "file_read", "file_find", "content_search", "knowledge_vector_search",
        "knowledge_search", "knowledge_list", "knowledge_read", "knowledge_browse",
        "workflow_list", "workflow_get"
    )

    /**
     * shell_run is listed here, but its final level is always recomputed from the command text in
     * elevateByInput.
     */
    private val CAUTION_TOOLS = setOf(
        "file_write", "file_edit", "shell_run"
    )

    private val WARNING_TOOLS = setOf(
        "hlw_run"   // soltemex 워크플로우 실행은 WARNING
    )

    // ── 의미론적 판단이 필요한 도구 ───────────────────────────────────────

    /** git_command: subcommand별 위험도 */
    private val HIGH_RISK_GIT = setOf("push --force", "reset --hard", "clean -fd", "branch -D")

    /** db_query: SQL 첫 단어 기반 */
    private val DANGEROUS_SQL_KEYWORDS = listOf("drop ", "truncate ", "alter ", "delete from")
    /**
     * Matched as prefixes of a lowercased, trimmed statement, so the trailing space requires a
     * space directly after the keyword.
     */
    private val BULK_SQL_INDICATORS = listOf("update ", "insert into")  // WHERE 없이 실행 시 CRITICAL

    /** http_request: method + URL 패턴 기반 */
    private val CRITICAL_API_PATTERNS = listOf(
        // 결제/주문
        "/order", "/payment", "/charge", "/refund", "/transfer", "/withdraw",
        "/purchase", "/checkout", "/billing", "/subscription",
        "/cancel", "/terminate", "/deactivate"
    )
    /**
     * Substring matches against the lowercased URL, so "/api/users/5" matches "/user"; consulted
     * only for POST, PUT and PATCH, and only after the critical list misses.
     */
    private val WARNING_API_PATTERNS = listOf(
        // 데이터 쓰기
        "/user", "/member", "/account",
        "/product", "/item", "/inventory", "/stock",
        "/config", "/setting", "/role", "/permission",
        // 알림
        "/notification", "/email", "/mail", "/sms", "/send"
    )

    // ── 메인 분류 함수 ────────────────────────────────────────────────────

    /**
     * 도구명 + 입력 파라미터로 위험 등급 산출
     *
     * @param toolName tool.name
     * @param input    tool.input (JsonObject)
     * @return DACSRiskLevel
     */
    fun classify(toolName: String, input: JsonObject): DACSRiskLevel {
        // Tools absent from every set and without the "plugin_" prefix fall to CAUTION here.
        val baseLevel = classifyByToolName(toolName)
        // Tools without their own branch in elevateByInput keep the base level unchanged.
        return elevateByInput(toolName, input, baseLevel)
    }

    // ── 도구 이름 기반 기본 위험도 ─────────────────────────────────────────

    private fun classifyByToolName(toolName: String): DACSRiskLevel = when {
        toolName in INFO_TOOLS      -> DACSRiskLevel.INFO
        toolName in CAUTION_TOOLS   -> DACSRiskLevel.CAUTION
        toolName in WARNING_TOOLS   -> DACSRiskLevel.WARNING
        toolName == "http_request"  -> DACSRiskLevel.CAUTION  // method별로 조정
        toolName == "db_query"      -> DACSRiskLevel.CAUTION  // SQL별로 조정
        toolName == "git_command"   -> DACSRiskLevel.CAUTION  // subcommand별로 조정
        // Checked after the explicit names, so "plugin_sync" yields WARNING unless that exact name
        // is in one of the sets above.
        toolName.startsWith("plugin_") -> DACSRiskLevel.WARNING  // 외부 플러그인
        // 기본값: 아직 분류 안 된 도구는 CAUTION (fail-safe)
        else                        -> DACSRiskLevel.CAUTION
    }

    // ── 입력 기반 위험도 상향 조정 ─────────────────────────────────────────

    private fun elevateByInput(
        toolName: String,
        input: JsonObject,
        baseLevel: DACSRiskLevel
    ): DACSRiskLevel {
        // Starts at the base level, which survives only through the else branch of the when below.
        var level = baseLevel
        when (toolName) {

            /** http_request: HTTP method + URL 패턴 분석 */
            "http_request" -> {
                // A missing or null method defaults to GET, which yields INFO; uppercasing makes
                // "post" match POST.
                val method = input["method"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "GET"
                // A missing url becomes an empty string and matches no pattern, so DELETE falls to
                // WARNING and POST/PUT/PATCH also give WARNING.
                val url = input["url"]?.jsonPrimitive?.contentOrNull?.lowercase() ?: ""
                level = when (method) {
                    "GET", "HEAD", "OPTIONS" -> DACSRiskLevel.INFO
                    "DELETE" -> when {
                        // Example: DELETE "/api/orders/123" contains "/order", so the result is
                        // CRITICAL.
                        CRITICAL_API_PATTERNS.any { url.contains(it) } -> DACSRiskLevel.CRITICAL
                        else                                            -> DACSRiskLevel.WARNING
                    }
                    "POST", "PUT", "PATCH" -> when {
                        // Critical patterns win over warning ones, so POST "/user/payment" gives
                        // CRITICAL.
                        CRITICAL_API_PATTERNS.any { url.contains(it) } -> DACSRiskLevel.CRITICAL
                        WARNING_API_PATTERNS.any { url.contains(it) }  -> DACSRiskLevel.WARNING
                        else                                            -> DACSRiskLevel.WARNING  // 쓰기는 기본 WARNING
                    }
                    else -> DACSRiskLevel.CAUTION
                }
            }

            /** git_command: subcommand 분석 */
            "git_command" -> {
                val rawSubcmd = input["subcommand"]?.jsonPrimitive?.contentOrNull ?: ""
                val subcmd = rawSubcmd.lowercase()
                level = when {
                    // The raw text is checked too because "branch -D" holds an uppercase letter
                    // that the lowercased copy can never contain; "push --force" is tested before
                    // the plain push rule below.
                    HIGH_RISK_GIT.any { subcmd.contains(it) || rawSubcmd.contains(it) } -> DACSRiskLevel.CRITICAL
                    subcmd.contains("push")                   -> DACSRiskLevel.WARNING
                    // Anything that matches none of these rules, including an empty subcommand,
                    // falls to INFO.
                    subcmd.contains("commit") || subcmd.contains("merge")
                                                              -> DACSRiskLevel.CAUTION
                    else                                      -> DACSRiskLevel.INFO      // status/log/diff
                }
            }

            /** db_query: SQL 키워드 분석 */
            "db_query" -> {
                // Lowercasing makes the prefix keyword checks in classifySqlStatement
                // case-insensitive.
                val sql = input["sql"]?.jsonPrimitive?.contentOrNull?.lowercase()?.trim() ?: ""
                // 여러 구문이 ';'로 이어진 경우 각 구문을 판정해 가장 높은 등급을 적용
                val statements = sql.split(';').map { it.trim() }.filter { it.isNotEmpty() }
                // Example: "SELECT 1; DROP TABLE t" yields [INFO, CRITICAL], which gives CRITICAL;
                // empty SQL or SQL made only of semicolons leaves no statements and gives CAUTION.
                level = statements
                    .map { classifySqlStatement(it) }
                    .maxByOrNull { riskRank(it) }
                    ?: DACSRiskLevel.CAUTION
            }

            /** shell_run: 위험 명령어 분석 */
            "shell_run" -> {
                // The raw text is kept because the -G test below is case-sensitive.
                val raw = input["command"]?.jsonPrimitive?.contentOrNull ?: ""
                val cmd = raw.lowercase()

                // 본문 전송 판정은 OsHazardGuard가 나눈 curl 세그먼트 단위로 한다.
                // 같은 세그먼트에 -G/--get이 있으면 -d 데이터가 쿼리로 돌려지므로 본문 전송이 아니다.
                // -G는 대소문자를 구분하므로 소문자화 전의 원본 명령으로 판정한다.
                val sendsBody = OsHazardGuard.curlSegments(raw).any { seg ->
                    seg.contains(Regex("(?:^|\\s)(?:-d|--data(?:-raw|-binary|-urlencode)?)(?=[\\s='\"])")) &&
                        !seg.contains(Regex("(?:^|\\s)(?:-[a-zA-Z]*G[a-zA-Z]*|--get)(?=\\s)"))
                }
                // The first matching branch wins; every branch gives WARNING or CAUTION, so
                // shell_run never ends as INFO or CRITICAL.
                level = when {
                    // Needs a flag group containing r or f right after rm: "rm -rf /tmp/x"
                    // matches, "rm file.txt" does not.
                    cmd.contains("rm ") && Regex("\\brm\\s+(-\\w*[rf])").find(cmd) != null
                        -> DACSRiskLevel.WARNING
                    // A plain substring test, so a word like "chmod" anywhere in the command
                    // counts.
                    cmd.contains("chmod") || cmd.contains("chown")  -> DACSRiskLevel.WARNING
                    // ▼ 본문 전송 경로 전부 포착
                    //    (-x post · -d · --data · --data-raw/-binary/-urlencode)
                    //    단, PUT/DELETE 없는 로그인 체이닝(login + &&)은 WARNING에서 제외
                    cmd.contains("curl") && (cmd.contains("-x post") || sendsBody) &&
                        !(cmd.contains("login") && cmd.contains("&&") && !cmd.contains("-x put") && !cmd.contains("-x delete"))
                        -> DACSRiskLevel.WARNING
                    // 그 외 본문 송신 → CAUTION
                    cmd.contains("curl") && (cmd.contains("-x post") || sendsBody) -> DACSRiskLevel.CAUTION
                    else -> DACSRiskLevel.CAUTION   // 기본 fail-safe
                }
            }

            else -> { /* 기본 위험도 유지 */ }
        }

        return level
    }

    /**
     * Receives one lowercased, trimmed statement at a time from the db_query branch.
     */
    private fun classifySqlStatement(sql: String): DACSRiskLevel = when {
        sql.startsWith("select ")         -> DACSRiskLevel.INFO
        DANGEROUS_SQL_KEYWORDS.any { sql.startsWith(it) } -> DACSRiskLevel.CRITICAL
        // Innermost parenthesised groups are removed over and over until the text stops changing,
        // and then " where " is searched for. Example: "update t set a=(select b from u where
        // c=1)" leaves no WHERE and gives CRITICAL, while "update t set a=1 where id=2" gives
        // CAUTION.
        BULK_SQL_INDICATORS.any { sql.startsWith(it) } ->
            // A WHERE inside parentheses (a subquery) does not limit the statement's own rows.
            if (!generateSequence(sql) { s -> Regex("""\([^()]*\)""").replace(s, " ").takeIf { it != s } }.last()
                    .contains(" where ")) DACSRiskLevel.CRITICAL else DACSRiskLevel.CAUTION
        else -> DACSRiskLevel.CAUTION   // 그 외 구문은 기본 CAUTION
    }

    /**
     * This explicit ordering drives maxByOrNull in the db_query branch, independent of the enum's
     * declaration order.
     */
    private fun riskRank(level: DACSRiskLevel): Int = when (level) {
        DACSRiskLevel.INFO     -> 0
        DACSRiskLevel.CAUTION  -> 1
        DACSRiskLevel.WARNING  -> 2
        DACSRiskLevel.CRITICAL -> 3
    }

    /**
     * 위험 등급에 대한 한국어 설명 반환
     */
    fun describe(level: DACSRiskLevel): String = when (level) {
        DACSRiskLevel.INFO     -> "읽기 전용 작업"
        DACSRiskLevel.CAUTION  -> "일반 변경 작업"
        DACSRiskLevel.WARNING  -> "주의 필요 — 외부 시스템 변경 또는 대량 작업"
        DACSRiskLevel.CRITICAL -> "위험 — 비가역적 작업, 결제, 대량 삭제"
    }
}
