/*
 * Stores AuditRecords in one SQL table and answers the reads and per-project count and credit
 * queries of AuditStore. Every method takes a connection from DbConnectionProvider and returns it
 * in a finally block, even when a statement throws; statements are closed by use. insert binds 34
 * positional values, and mapRow reads them back by column name, so the two must keep the same
 * column-to-field pairing. SQL NULL and Kotlin null map onto each other through setNullable on the
 * way in and wasNull checks on the way out.
 */
package io.soltemex.audit

import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types
import java.time.Instant

/**
 * JDBC 기반 감사 저장소 (audit_records 테이블)
 *
 * DbConnectionProvider를 사용하여 체크아웃/체크인 패턴으로 Connection 관리.
 * 생성 시 CREATE TABLE IF NOT EXISTS로 테이블을 준비한다.
 * timestamp는 해시 체인 검증을 위해 ISO 문자열 그대로(created_at) 저장하고, 기간 조회에는
 * epoch millis(created_ms)를 쓴다. 조회 순서는 삽입 순서(seq)의 역순이다.
 */
class JdbcAuditStore(
    private val db: DbConnectionProvider
) : AuditStore {

    /**
     * This block runs in the constructor, so building a store needs a reachable database. If the
     * CREATE TABLE fails, the exception propagates and no store is made. seq is the insertion
     * counter that findAll orders by.
     */
    init {
        val conn = db.getConnection(null)
        try {
            conn.createStatement().use { stmt ->
                stmt.execute(
                    """
                    CREATE TABLE IF NOT EXISTS audit_records (
                        seq                   BIGINT AUTO_INCREMENT PRIMARY KEY,
                        audit_id              VARCHAR(64) NOT NULL UNIQUE,
                        created_at            VARCHAR(40) NOT NULL,
                        created_ms            BIGINT NOT NULL,
                        execution_path        VARCHAR(40) NOT NULL,
                        session_id            VARCHAR(100) NULL,
                        user_id               VARCHAR(100) NULL,
                        role                  VARCHAR(40) NULL,
                        user_input            TEXT NULL,
                        workflow_id           VARCHAR(100) NULL,
                        workflow_name         VARCHAR(255) NULL,
                        intent                VARCHAR(255) NULL,
                        task_type             VARCHAR(60) NULL,
                        status                VARCHAR(40) NOT NULL,
                        duration_ms           BIGINT NOT NULL DEFAULT 0,
                        node_count            INT NOT NULL DEFAULT 0,
                        error                 TEXT NULL,
                        governance_approved   BOOLEAN NULL,
                        risk_level            VARCHAR(40) NULL,
                        gates_passed          TEXT NULL,
                        denied_by             VARCHAR(255) NULL,
                        project_id            BIGINT NULL,
                        llm_model             VARCHAR(100) NULL,
                        llm_prompt_tokens     INT NULL,
                        llm_completion_tokens INT NULL,
                        llm_credit            BIGINT NULL,
                        llm_cost_usd          DOUBLE NULL,
                        vma_difficulty        VARCHAR(40) NULL,
                        vma_model             VARCHAR(100) NULL,
                        node_records_json     MEDIUMTEXT NULL,
                        gate_trace_json       MEDIUMTEXT NULL,
                        dacs_risk_level       VARCHAR(20) NULL,
                        user_override_reason  TEXT NULL,
                        previous_hash         VARCHAR(64) NULL,
                        record_hash           VARCHAR(64) NULL
                    )
                """
                )
            }
            // 인덱스 생성 (이미 있으면 실패하므로 무시)
            try {
                // Each index has its own try, so an existing first index does not stop the second
                // from being created. Both indexes start with the column compared by equality and
                // end with created_ms, matching the range conditions of the count and sum queries.
                conn.createStatement().use { it.execute("CREATE INDEX idx_audit_project_time ON audit_records (project_id, created_ms)") }
            } catch (e: Exception) {}
            try {
                conn.createStatement().use { it.execute("CREATE INDEX idx_audit_user_time ON audit_records (user_id, created_ms)") }
            } catch (e: Exception) {}
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Values are bound in the same order as the column list. i starts at 1, as JDBC requires, and
     * the last bind uses i without incrementing it, so 34 placeholders get exactly 34 values. A
     * duplicate auditId violates the UNIQUE constraint; the SQLException reaches the caller after
     * the connection has been released.
     */
    override fun insert(record: AuditRecord) {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(
                """
                INSERT INTO audit_records (audit_id, created_at, created_ms, execution_path, session_id, user_id, role,
                    user_input, workflow_id, workflow_name, intent, task_type, status, duration_ms, node_count, error,
                    governance_approved, risk_level, gates_passed, denied_by, project_id, llm_model, llm_prompt_tokens,
                    llm_completion_tokens, llm_credit, llm_cost_usd, vma_difficulty, vma_model, node_records_json,
                    gate_trace_json, dacs_risk_level, user_override_reason, previous_hash, record_hash)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """
            ).use { ps ->
                var i = 1
                ps.setString(i++, record.auditId)
                // The timestamp is stored twice. The ISO-8601 text is what Instant.parse in mapRow
                // reads back, and it keeps the full precision. The epoch-millis copy on the next
                // line drops any sub-millisecond part and is used only for range filters.
                ps.setString(i++, record.timestamp.toString())
                ps.setLong(i++, record.timestamp.toEpochMilli())
                ps.setString(i++, record.executionPath.name)
                ps.setString(i++, record.sessionId)
                ps.setString(i++, record.userId)
                ps.setString(i++, record.role)
                ps.setString(i++, record.userInput)
                ps.setString(i++, record.workflowId)
                ps.setString(i++, record.workflowName)
                ps.setString(i++, record.intent)
                ps.setString(i++, record.taskType)
                ps.setString(i++, record.status)
                ps.setLong(i++, record.durationMs)
                ps.setInt(i++, record.nodeCount)
                ps.setString(i++, record.error)
                // A null Boolean becomes SQL NULL, so "not judged" stays distinct from false.
                ps.setNullable(i++, record.governanceApproved, Types.BOOLEAN)
                ps.setString(i++, record.riskLevel)
                ps.setString(i++, record.gatesPassed)
                ps.setString(i++, record.deniedBy)
                ps.setNullable(i++, record.projectId, Types.BIGINT)
                ps.setString(i++, record.llmModel)
                ps.setNullable(i++, record.llmPromptTokens, Types.INTEGER)
                ps.setNullable(i++, record.llmCompletionTokens, Types.INTEGER)
                ps.setNullable(i++, record.llmCredit, Types.BIGINT)
                ps.setNullable(i++, record.llmCostUsd, Types.DOUBLE)
                ps.setString(i++, record.vmaDifficulty)
                ps.setString(i++, record.vmaModel)
                ps.setString(i++, record.nodeRecordsJson)
                ps.setString(i++, record.gateTraceJson)
                ps.setString(i++, record.dacsRiskLevel)
                ps.setString(i++, record.userOverrideReason)
                ps.setString(i++, record.previousHash)
                ps.setString(i, record.recordHash)
                ps.executeUpdate()
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Returns the matching row or null. audit_id is UNIQUE, so at most one row can match.
     */
    override fun findById(auditId: String): AuditRecord? {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement("SELECT * FROM audit_records WHERE audit_id = ?").use { ps ->
                ps.setString(1, auditId)
                val rs = ps.executeQuery()
                return if (rs.next()) mapRow(rs) else null
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Builds the WHERE clause from whichever filter fields are set. Each condition and its value
     * are appended together, so placeholder order always matches params order. With no field set,
     * every row qualifies and only paging applies. Example: with userId and from set, the clause
     * is WHERE user_id = ? AND created_ms >= ? and params is [userId, fromMillis].
     */
    override fun findAll(filter: AuditFilter): List<AuditRecord> {
        val where = mutableListOf<String>()
        val params = mutableListOf<Any>()
        fun eq(column: String, value: Any?) {
            if (value != null) { where.add("$column = ?"); params.add(value) }
        }
        eq("user_id", filter.userId)
        eq("role", filter.role)
        eq("status", filter.status)
        eq("execution_path", filter.executionPath)
        eq("session_id", filter.sessionId)
        eq("workflow_id", filter.workflowId)
        eq("project_id", filter.projectId)
        // Both bounds are inclusive and are compared as epoch milliseconds, the same precision as
        // the stored created_ms.
        filter.from?.let { where.add("created_ms >= ?"); params.add(it.toEpochMilli()) }
        filter.to?.let { where.add("created_ms <= ?"); params.add(it.toEpochMilli()) }
        val whereSql = if (where.isEmpty()) "" else "WHERE " + where.joinToString(" AND ")

        val conn = db.getConnection(null)
        try {
            // The column names in whereSql come only from the literals above, and all values go
            // through placeholders. limit and offset are bound after the filter values. Rows come
            // newest first by seq, which is insert order rather than timestamp order.
            conn.prepareStatement("SELECT * FROM audit_records $whereSql ORDER BY seq DESC LIMIT ? OFFSET ?").use { ps ->
                var i = 1
                for (p in params) ps.setObject(i++, p)
                ps.setInt(i++, filter.limit)
                ps.setInt(i, filter.offset)
                val rs = ps.executeQuery()
                val result = mutableListOf<AuditRecord>()
                while (rs.next()) result.add(mapRow(rs))
                return result
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Aggregates with one grouped query, where each row is a (path, status) pair and its count.
     * Every count adds to total and to its path's entry. Only COMPLETED and FAILED have their own
     * counters, so any other status counts toward total alone. Example: rows (A, COMPLETED, 3),
     * (A, FAILED, 1) and (B, X, 2) give total 6, completed 3, failed 1 and pathCounts {A=4, B=2}.
     */
    override fun stats(): AuditStats {
        val conn = db.getConnection(null)
        try {
            val pathCounts = mutableMapOf<String, Long>()
            var total = 0L
            var completed = 0L
            var failed = 0L
            conn.prepareStatement(
                "SELECT execution_path, status, COUNT(*) FROM audit_records GROUP BY execution_path, status"
            ).use { ps ->
                val rs = ps.executeQuery()
                while (rs.next()) {
                    val n = rs.getLong(3)
                    total += n
                    // merge adds to any existing count, because a path appears once for each of
                    // its statuses.
                    pathCounts.merge(rs.getString(1), n, Long::plus)
                    when (rs.getString(2)) {
                        "COMPLETED" -> completed += n
                        "FAILED" -> failed += n
                    }
                }
            }
            return AuditStats(total, completed, failed, pathCounts)
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * Counts rows from the given instant onward, inclusive, with no upper bound. Rows whose
     * project_id is null never match.
     */
    override fun countByProject(projectId: Long, from: Instant): Long =
        queryLong("SELECT COUNT(*) FROM audit_records WHERE project_id = ? AND created_ms >= ?", projectId, from.toEpochMilli())

    override fun countByProjectAndUser(projectId: Long, userId: String, from: Instant): Long =
        queryLong(
            "SELECT COUNT(*) FROM audit_records WHERE project_id = ? AND user_id = ? AND created_ms >= ?",
            projectId, userId, from.toEpochMilli()
        )

    /**
     * SUM skips null credits, and COALESCE turns the sum of no rows, or of only null credits, into
     * 0.
     */
    override fun sumCreditsByProject(projectId: Long, from: Instant): Long =
        queryLong(
            "SELECT COALESCE(SUM(llm_credit), 0) FROM audit_records WHERE project_id = ? AND created_ms >= ?",
            projectId, from.toEpochMilli()
        )

    override fun sumCreditsByProjectAndUser(projectId: Long, userId: String, from: Instant): Long =
        queryLong(
            "SELECT COALESCE(SUM(llm_credit), 0) FROM audit_records WHERE project_id = ? AND user_id = ? AND created_ms >= ?",
            projectId, userId, from.toEpochMilli()
        )

    /**
     * Used by the count and sum methods. It binds params in order starting at index 1, reads the
     * first column of the first row, and returns 0 when no row comes back. The params are non-null
     * Any, so this helper never binds NULL.
     */
    private fun queryLong(sql: String, vararg params: Any): Long {
        val conn = db.getConnection(null)
        try {
            conn.prepareStatement(sql).use { ps ->
                params.forEachIndexed { i, p -> ps.setObject(i + 1, p) }
                val rs = ps.executeQuery()
                return if (rs.next()) rs.getLong(1) else 0L
            }
        } finally {
            db.releaseConnection(conn)
        }
    }

    /**
     * setNull needs the SQL type so the driver knows which kind of NULL to send. Non-null values
     * are bound with the same explicit type.
     */
    private fun PreparedStatement.setNullable(index: Int, value: Any?, sqlType: Int) {
        if (value == null) setNull(index, sqlType) else setObject(index, value, sqlType)
    }

    /**
     * getLong and getInt return 0 for SQL NULL. wasNull must be checked right after the get, and
     * it tells a stored 0 apart from a missing value.
     */
    private fun ResultSet.getNullableLong(column: String): Long? = getLong(column).takeUnless { wasNull() }
    private fun ResultSet.getNullableInt(column: String): Int? = getInt(column).takeUnless { wasNull() }

    /**
     * Reads by column name, so the column order of SELECT * does not matter. ExecutionPath.valueOf
     * throws on a stored name with no matching constant, and Instant.parse throws on text that is
     * not ISO-8601; either one aborts the whole findAll. duration_ms and node_count are NOT NULL,
     * so their plain getters are enough.
     */
    private fun mapRow(rs: ResultSet) = AuditRecord(
        auditId = rs.getString("audit_id"),
        timestamp = Instant.parse(rs.getString("created_at")),
        executionPath = ExecutionPath.valueOf(rs.getString("execution_path")),
        sessionId = rs.getString("session_id"),
        userId = rs.getString("user_id"),
        role = rs.getString("role"),
        userInput = rs.getString("user_input"),
        workflowId = rs.getString("workflow_id"),
        workflowName = rs.getString("workflow_name"),
        intent = rs.getString("intent"),
        taskType = rs.getString("task_type"),
        status = rs.getString("status"),
        durationMs = rs.getLong("duration_ms"),
        nodeCount = rs.getInt("node_count"),
        error = rs.getString("error"),
        governanceApproved = rs.getBoolean("governance_approved").takeUnless { rs.wasNull() },
        riskLevel = rs.getString("risk_level"),
        gatesPassed = rs.getString("gates_passed"),
        deniedBy = rs.getString("denied_by"),
        projectId = rs.getNullableLong("project_id"),
        llmModel = rs.getString("llm_model"),
        llmPromptTokens = rs.getNullableInt("llm_prompt_tokens"),
        llmCompletionTokens = rs.getNullableInt("llm_completion_tokens"),
        llmCredit = rs.getNullableLong("llm_credit"),
        llmCostUsd = rs.getDouble("llm_cost_usd").takeUnless { rs.wasNull() },
        vmaDifficulty = rs.getString("vma_difficulty"),
        vmaModel = rs.getString("vma_model"),
        nodeRecordsJson = rs.getString("node_records_json"),
        gateTraceJson = rs.getString("gate_trace_json"),
        dacsRiskLevel = rs.getString("dacs_risk_level"),
        userOverrideReason = rs.getString("user_override_reason"),
        previousHash = rs.getString("previous_hash"),
        recordHash = rs.getString("record_hash")
    )
}
