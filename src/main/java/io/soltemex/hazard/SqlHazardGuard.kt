/*
 * Rates SQL sent through db_query, or through database with the execute action, by the kinds of
 * statement it contains. The sql param is stripped of comments and split on ';'. Each piece goes
 * through classifyStatement, and the highest severity rank wins. Statements are matched on their
 * uppercased, whitespace-collapsed leading keyword. DELETE and UPDATE also get a WHERE check and a
 * SELECT COUNT query built from them, so the rows they touch can be counted first.
 */
package io.soltemex.hazard

/**
 * SqlHazardGuard - SQL Risk Classification
 *
 * Classifies SQL operations by risk level:
 * - DROP/TRUNCATE → CRITICAL
 * - DELETE without WHERE → CRITICAL
 * - UPDATE without WHERE → CRITICAL
 * - DELETE with WHERE → HAZARDOUS
 * - UPDATE with WHERE → HAZARDOUS
 * - INSERT → HAZARDOUS
 * - CREATE/ALTER → HAZARDOUS
 * - SELECT → SAFE
 *
 * Supports: db_query (sql param), database (execute action)
 */
object SqlHazardGuard : HazardGuard {

    override val name: String = "SqlHazardGuard"

    /**
     * A line comment is removed only when "--" starts the line after optional spaces; a "--" after
     * code on the same line stays in place.
     */
    private val COMMENT_LINE = Regex("""^\s*--.*$""", RegexOption.MULTILINE)
    private val COMMENT_BLOCK = Regex("""/\*.*?\*/""", RegexOption.DOT_MATCHES_ALL)
    private val WHITESPACE = Regex("""\s+""")
    private val CTE_BODY_KEYWORD = Regex("""\b(DELETE|UPDATE|INSERT|REPLACE)\b""")

    override fun classify(toolName: String, action: String, params: Map<String, String>): HazardClassification {
        if (toolName != "db_query" && toolName != "database") {
            return HazardClassification(HazardLevel.SAFE, name, "")
        }

        // database: only 'execute' action
        if (toolName == "database" && action != "execute") {
            return HazardClassification(HazardLevel.SAFE, name, "")
        }

        val sql = params["sql"] ?: return HazardClassification(HazardLevel.SAFE, name, "")

        // Each statement of a batch is classified; the most severe result is reported.
        var result = HazardClassification(HazardLevel.SAFE, name, "")
        // Ranks are 0 for SAFE, 2 for HAZARDOUS and 3 for CRITICAL. Only a strictly higher rank
        // replaces the result, so among equal ranks the first statement wins. For "SELECT 1;
        // DELETE FROM t WHERE id=1; DROP TABLE x" the DROP is reported.
        var resultRank = 0
        for (statement in stripComments(sql).split(';')) {
            if (statement.isBlank()) continue
            val (rank, classification) = classifyStatement(statement)
            if (rank > resultRank) {
                resultRank = rank
                result = classification
            }
        }
        return result
    }

    /** Classify a single statement; returns a severity rank together with the classification. */
    private fun classifyStatement(statement: String, ctePrefix: String = ""): Pair<Int, HazardClassification> {
        val upper = statement.uppercase().replace(WHITESPACE, " ").trim()
        val firstKeyword = upper.split(" ").firstOrNull() ?: "UNKNOWN"

        // Example: "WITH t AS (SELECT 1) DELETE FROM x" is classified again as "DELETE FROM x",
        // with the prefix "WITH t AS (SELECT 1) ". That gives CRITICAL and the count query "WITH t
        // AS (SELECT 1) SELECT COUNT(*) FROM x". A WITH with no DELETE, UPDATE, INSERT or REPLACE
        // anywhere is SAFE.
        if (upper.startsWith("WITH ")) {
            val body = statement.trimStart()
            val match = CTE_BODY_KEYWORD.find(body.uppercase())
            if (match != null && match.range.first < body.length) {
                val start = match.range.first
                return classifyStatement(body.substring(start), body.substring(0, start))
            }
            return 0 to HazardClassification(HazardLevel.SAFE, name, "")
        }

        return when {
            upper.startsWith("DROP ") -> 3 to HazardClassification(
                HazardLevel.CRITICAL, name,
                "$firstKeyword: 영구 삭제. 되돌릴 수 없습니다."
            )

            upper.startsWith("TRUNCATE ") -> 3 to HazardClassification(
                HazardLevel.CRITICAL, name,
                "$firstKeyword: 모든 데이터가 즉시 삭제됩니다."
            )

            // The WHERE-less DELETE and UPDATE cases must come before the plain DELETE and UPDATE
            // cases below, which do not check the WHERE clause.
            upper.startsWith("DELETE ") && !hasWhereClause(upper) -> 3 to HazardClassification(
                HazardLevel.CRITICAL, name,
                "$firstKeyword: WHERE 없이 전체 행 삭제.",
                buildCountQuery(statement, "DELETE")?.let { ctePrefix + it }
            )

            upper.startsWith("UPDATE ") && !hasWhereClause(upper) -> 3 to HazardClassification(
                HazardLevel.CRITICAL, name,
                "$firstKeyword: WHERE 없이 전체 행 변경.",
                buildCountQuery(statement, "UPDATE")?.let { ctePrefix + it }
            )

            upper.startsWith("INSERT") || upper.startsWith("REPLACE") -> 2 to HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstKeyword: 데이터가 추가됩니다."
            )

            upper.startsWith("UPDATE ") -> 2 to HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstKeyword: 조건에 맞는 행이 변경됩니다.",
                buildCountQuery(statement, "UPDATE")?.let { ctePrefix + it }
            )

            upper.startsWith("DELETE ") -> 2 to HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstKeyword: 조건에 맞는 행이 삭제됩니다.",
                buildCountQuery(statement, "DELETE")?.let { ctePrefix + it }
            )

            upper.startsWith("CREATE ") -> 2 to HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstKeyword: 새 객체가 생성됩니다."
            )

            upper.startsWith("ALTER ") -> 2 to HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstKeyword: 테이블 구조가 변경됩니다."
            )

            upper.startsWith("GRANT") || upper.startsWith("REVOKE") -> 2 to HazardClassification(
                HazardLevel.HAZARDOUS, name,
                "$firstKeyword: 권한이 변경됩니다."
            )

            else -> 0 to HazardClassification(HazardLevel.SAFE, name, "")
        }
    }

    /** Check if SQL has a WHERE clause that is NOT a trivial bypass like WHERE 1=1 or WHERE TRUE. */
    private fun hasWhereClause(upper: String): Boolean {
        val whereIdx = topLevelWhereIndex(upper)
        if (whereIdx < 0) return false
        // The +5 skips the word WHERE itself, so "DELETE FROM T WHERE" alone leaves an empty
        // remainder and counts as having no WHERE. "WHERE 1=1" and "WHERE TRUE" count as no WHERE
        // as well, so such a DELETE is CRITICAL.
        val afterWhere = upper.substring(whereIdx + 5).trim()
        // empty WHERE clause (e.g. just "WHERE" at end) is treated as no WHERE
        if (afterWhere.isEmpty()) return false
        // trivial always-true bypasses
        if (afterWhere.startsWith("1") || afterWhere.startsWith("TRUE")) return false
        return true
    }

    /** Index of a standalone WHERE keyword outside parentheses and quotes, or -1. */
    private fun topLevelWhereIndex(upper: String): Int {
        // The scan runs left to right, skips quoted text and tracks parenthesis depth. In "DELETE
        // FROM T WHERE ID IN (SELECT ID FROM U WHERE X=1)" the outer WHERE is returned, and a
        // WHERE only inside a subquery counts as none. The neighbour checks reject a WHERE inside
        // an identifier such as NOWHERE_COL.
        var depth = 0
        var quote: Char? = null
        for (i in upper.indices) {
            val c = upper[i]
            if (quote != null) {
                if (c == quote) quote = null
                continue
            }
            when (c) {
                '\'', '"', '`' -> { quote = c; continue }
                '(' -> depth++
                ')' -> if (depth > 0) depth--
            }
            if (depth == 0 && upper.startsWith("WHERE", i) &&
                (i == 0 || !(upper[i - 1].isLetterOrDigit() || upper[i - 1] == '_')) &&
                (i + 5 >= upper.length || !(upper[i + 5].isLetterOrDigit() || upper[i + 5] == '_'))
            ) return i
        }
        return -1
    }

    /** Build a SELECT COUNT query from a DELETE/UPDATE to pre-check row count. */
    private fun buildCountQuery(sql: String, type: String): String? {
        // Whitespace is not collapsed here, unlike in classifyStatement, because the indexes found
        // in upper are applied directly to cleaned.
        val cleaned = stripComments(sql)
        val upper = cleaned.uppercase().trimStart()
        return try {
            when (type) {
                "DELETE" -> {
                    // DELETE FROM table WHERE ... → SELECT COUNT(*) FROM table WHERE
                    val fromIdx = upper.indexOf("FROM")
                    if (fromIdx < 0) return null
                    val rest = cleaned.substring(fromIdx)
                    "SELECT COUNT(*) $rest"
                }
                "UPDATE" -> {
                    // UPDATE table SET ... WHERE ... → SELECT COUNT(*) FROM table WHERE ...
                    val tableMatch = Regex("""^UPDATE\s+(\S+)""", RegexOption.IGNORE_CASE).find(sql.trimStart()) ?: return null
                    val tableName = tableMatch.groupValues[1]
                    val whereIdx = topLevelWhereIndex(upper)
                    if (whereIdx < 0) {
                        "SELECT COUNT(*) FROM $tableName"
                    } else {
                        val whereClause = cleaned.substring(whereIdx)
                        "SELECT COUNT(*) FROM $tableName $whereClause"
                    }
                }
                else -> null
            }
        } catch (e: Exception) { null }
    }

    private fun stripComments(sql: String): String {
        return COMMENT_LINE.replace(COMMENT_BLOCK.replace(sql, " "), " ").trim()
    }
}
