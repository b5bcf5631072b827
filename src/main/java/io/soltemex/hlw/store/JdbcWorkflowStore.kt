/*
 * Persists workflow records in a MySQL table and serves them through two layers: JdbcWorkflowStore
 * writes the SQL, and JdbcWorkflowRepository adds key, name-scope and visibility rules on top.
 * Each store call borrows a connection from the provider, prepares one statement, binds arguments
 * by position through bind and closes both afterwards; the provider is the only shared state.
 * Reads map every row through mapRow into a WorkflowRecord. save is an upsert keyed on
 * workflow_id, while the narrow UPDATE and DELETE helpers report whether any row changed.
 */
package io.soltemex.hlw.store

import io.soltemex.execution.impl.DbConnectionProvider
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

/**
 * JDBC-backed [WorkflowStore] (MySQL dialect; table `hlw_workflows`, created on construction).
 *
 * A null projectId in the lookups means "any project".
 */
class JdbcWorkflowStore(
    private val connectionProvider: DbConnectionProvider
) : WorkflowStore {

    /**
     * Creates the table only when it is absent; an existing table is left as it is, so columns
     * listed here are not added to it. The project and session indexes serve the lookups filtered
     * on those columns.
     */
    init {
        connectionProvider.getConnection("wf-init").use { conn ->
            conn.createStatement().use { stmt ->
                stmt.execute(
                    """
                    CREATE TABLE IF NOT EXISTS hlw_workflows (
                        workflow_id        VARCHAR(128) PRIMARY KEY,
                        name               VARCHAR(500) NOT NULL,
                        description        TEXT,
                        workflow_json      MEDIUMTEXT NOT NULL,
                        session_id         VARCHAR(128),
                        user_id            VARCHAR(128),
                        project_id         BIGINT,
                        visibility         VARCHAR(32) NOT NULL DEFAULT 'PRIVATE',
                        origin             VARCHAR(64) NOT NULL DEFAULT 'manual',
                        intent             TEXT,
                        domain             VARCHAR(200),
                        task_type          VARCHAR(100),
                        note               TEXT,
                        color              VARCHAR(32),
                        genesis_context    MEDIUMTEXT,
                        cron_expression    VARCHAR(200),
                        schedule_enabled   BOOLEAN NOT NULL DEFAULT FALSE,
                        last_scheduled_run BIGINT,
                        schedule_timezone  VARCHAR(64),
                        notify_on_condition BOOLEAN NOT NULL DEFAULT FALSE,
                        notify_condition   TEXT,
                        notify_user_id     VARCHAR(128),
                        last_notified_at   BIGINT,
                        execution_plan     MEDIUMTEXT,
                        workflow_type      VARCHAR(32) NOT NULL DEFAULT 'HLW',
                        python_code        MEDIUMTEXT,
                        created_at         BIGINT NOT NULL,
                        updated_at         BIGINT NOT NULL,
                        INDEX idx_hlw_wf_project (project_id),
                        INDEX idx_hlw_wf_session (session_id)
                    )
                    """.trimIndent()
                )
            }
        }
    }

    override fun save(record: WorkflowRecord) {
        // COLUMNS order must match the order of the value list bound below; a mismatch writes
        // values into the wrong columns without error.
        val columns = COLUMNS.joinToString(", ")
        // workflow_id is dropped, so the key itself is never rewritten; every other column,
        // created_at included, takes the new value on a duplicate, for example "name =
        // VALUES(name)".
        val updates = COLUMNS.drop(1).joinToString(", ") { "$it = VALUES($it)" }
        // One placeholder is generated per column, 28 in all, matching the 28 values passed to
        // bind.
        val sql = "INSERT INTO hlw_workflows ($columns) VALUES (${COLUMNS.joinToString(", ") { "?" }}) ON DUPLICATE KEY UPDATE $updates"
        connectionProvider.getConnection("wf-save").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                bind(ps, listOf(
                    record.workflowId, record.name, record.description, record.workflowJson, record.sessionId,
                    record.userId, record.projectId, record.visibility, record.origin, record.intent, record.domain,
                    record.taskType, record.note, record.color, record.genesisContext, record.cronExpression,
                    record.scheduleEnabled, record.lastScheduledRun, record.scheduleTimezone, record.notifyOnCondition,
                    record.notifyCondition, record.notifyUserId, record.lastNotifiedAt, record.executionPlan,
                    record.workflowType, record.pythonCode, record.createdAt, record.updatedAt,
                ))
                // The affected-row count is not used; an insert and an overwrite look the same to
                // the caller.
                ps.executeUpdate()
            }
        }
    }

    /**
     * workflow_id is the primary key, so at most one record comes back.
     */
    override fun findById(workflowId: String): WorkflowRecord? =
        query("SELECT * FROM hlw_workflows WHERE workflow_id = ?", listOf(workflowId)).firstOrNull()

    /**
     * A null projectId searches all projects; when several rows share the name, the most recently
     * updated one wins.
     */
    override fun findByName(name: String, projectId: Long?): WorkflowRecord? =
        if (projectId == null) query("SELECT * FROM hlw_workflows WHERE name = ? ORDER BY updated_at DESC LIMIT 1", listOf(name)).firstOrNull()
        else query("SELECT * FROM hlw_workflows WHERE name = ? AND project_id = ? ORDER BY updated_at DESC LIMIT 1", listOf(name, projectId)).firstOrNull()

    /**
     * The limit is bound as a parameter like any other argument; a null projectId lists across all
     * projects.
     */
    override fun listByProject(projectId: Long?, limit: Int): List<WorkflowRecord> =
        if (projectId == null) query("SELECT * FROM hlw_workflows ORDER BY updated_at DESC LIMIT ?", listOf(limit))
        else query("SELECT * FROM hlw_workflows WHERE project_id = ? ORDER BY updated_at DESC LIMIT ?", listOf(projectId, limit))

    /**
     * Returns the user's own rows plus every row whose visibility is anything other than the exact
     * string PRIVATE.
     */
    override fun listByProjectForUser(projectId: Long, userId: String, limit: Int): List<WorkflowRecord> =
        query(
            "SELECT * FROM hlw_workflows WHERE project_id = ? AND (user_id = ? OR visibility <> 'PRIVATE') ORDER BY updated_at DESC LIMIT ?",
            listOf(projectId, userId, limit)
        )

    /**
     * Also sets updated_at, which moves the record to the front of every list ordered by
     * updated_at; false when the id matches no row.
     */
    override fun updateVisibility(workflowId: String, visibility: String): Boolean =
        update("UPDATE hlw_workflows SET visibility = ?, updated_at = ? WHERE workflow_id = ?", listOf(visibility, System.currentTimeMillis(), workflowId)) > 0

    override fun findBySession(sessionId: String): WorkflowRecord? =
        query("SELECT * FROM hlw_workflows WHERE session_id = ? ORDER BY updated_at DESC LIMIT 1", listOf(sessionId)).firstOrNull()

    /**
     * True only when a row with that id existed and was removed.
     */
    override fun delete(workflowId: String): Boolean =
        update("DELETE FROM hlw_workflows WHERE workflow_id = ?", listOf(workflowId)) > 0

    /**
     * Each non-null filter appends one condition and one argument in step, so placeholders and
     * values stay aligned. Example: domain "sales", null taskType, projectId 7 gives "intent = ?
     * AND domain = ? AND project_id = ?" with three arguments.
     */
    override fun findByIntent(intent: String, domain: String?, taskType: String?, projectId: Long?): WorkflowRecord? {
        val where = mutableListOf("intent = ?")
        val args = mutableListOf<Any?>(intent)
        if (domain != null) { where += "domain = ?"; args += domain }
        if (taskType != null) { where += "task_type = ?"; args += taskType }
        if (projectId != null) { where += "project_id = ?"; args += projectId }
        return query("SELECT * FROM hlw_workflows WHERE ${where.joinToString(" AND ")} ORDER BY updated_at DESC LIMIT 1", args).firstOrNull()
    }

    /**
     * Unlike the other updates this leaves updated_at unchanged, so list order is not affected; a
     * null plan is bound as SQL NULL and clears the column.
     */
    override fun updateExecutionPlan(workflowId: String, executionPlan: String?): Boolean =
        update("UPDATE hlw_workflows SET execution_plan = ? WHERE workflow_id = ?", listOf(executionPlan, workflowId)) > 0

    /**
     * Null note or color clears that column rather than keeping the old value.
     */
    override fun updateMetadata(workflowId: String, note: String?, color: String?): Boolean =
        update(
            "UPDATE hlw_workflows SET note = ?, color = ?, updated_at = ? WHERE workflow_id = ?",
            listOf(note, color, System.currentTimeMillis(), workflowId)
        ) > 0

    override fun searchWorkflows(
        keyword: String?,
        contentKeyword: String?,
        dateFrom: Long?,
        dateTo: Long?,
        updatedAfter: Long?,
        projectId: Long?,
        userId: String?,
        limit: Int
    ): List<WorkflowRecord> {
        val where = mutableListOf<String>()
        val args = mutableListOf<Any?>()
        // A null or blank keyword adds no condition. Otherwise the keyword is wrapped in % for a
        // substring match and added twice, once per placeholder.
        if (!keyword.isNullOrBlank()) { where += "(name LIKE ? OR description LIKE ?)"; args += "%$keyword%"; args += "%$keyword%" }
        if (!contentKeyword.isNullOrBlank()) { where += "workflow_json LIKE ?"; args += "%$contentKeyword%" }
        if (dateFrom != null) { where += "created_at >= ?"; args += dateFrom }
        if (dateTo != null) { where += "created_at <= ?"; args += dateTo }
        // Strictly later than the given time, unlike the inclusive created_at bounds.
        if (updatedAfter != null) { where += "updated_at > ?"; args += updatedAfter }
        if (projectId != null) { where += "project_id = ?"; args += projectId }
        if (userId != null) { where += "user_id = ?"; args += userId }
        // With no filters the query has no WHERE clause and lists every row, newest first.
        val clause = if (where.isEmpty()) "" else "WHERE ${where.joinToString(" AND ")}"
        // limit goes last because the LIMIT placeholder follows all the WHERE placeholders.
        return query("SELECT * FROM hlw_workflows $clause ORDER BY updated_at DESC LIMIT ?", args + limit)
    }

    // ── helpers ──

    private fun query(sql: String, args: List<Any?>): List<WorkflowRecord> =
        connectionProvider.getConnection("wf-query").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                bind(ps, args)
                // Every row is mapped; mapRow has no null case, so each row yields one record.
                ps.executeQuery().use { rs -> buildList { while (rs.next()) add(mapRow(rs)) } }
            }
        }

    /**
     * Returns the driver's affected-row count, which the Boolean wrappers compare with zero.
     */
    private fun update(sql: String, args: List<Any?>): Int =
        connectionProvider.getConnection("wf-update").use { conn ->
            conn.prepareStatement(sql).use { ps -> bind(ps, args); ps.executeUpdate() }
        }

    private fun bind(ps: PreparedStatement, args: List<Any?>) {
        // JDBC parameter indexes start at 1, hence idx = i + 1.
        args.forEachIndexed { i, value ->
            val idx = i + 1
            when (value) {
                // Every null is bound with the VARCHAR type code, whatever the column's type.
                null -> ps.setNull(idx, Types.VARCHAR)
                is String -> ps.setString(idx, value)
                is Long -> ps.setLong(idx, value)
                is Int -> ps.setInt(idx, value)
                is Boolean -> ps.setBoolean(idx, value)
                else -> ps.setString(idx, value.toString())
            }
        }
    }

    /**
     * getLong returns 0 for SQL NULL; wasNull tells the two apart, so a missing project_id stays
     * null instead of becoming project 0.
     */
    private fun ResultSet.longOrNull(column: String): Long? = getLong(column).let { if (wasNull()) null else it }

    /**
     * The fallbacks for visibility, origin and workflow type repeat the column defaults in the
     * table definition.
     */
    private fun mapRow(rs: ResultSet) = WorkflowRecord(
        workflowId = rs.getString("workflow_id"),
        name = rs.getString("name"),
        description = rs.getString("description"),
        workflowJson = rs.getString("workflow_json"),
        sessionId = rs.getString("session_id"),
        userId = rs.getString("user_id"),
        projectId = rs.longOrNull("project_id"),
        visibility = rs.getString("visibility") ?: "PRIVATE",
        origin = rs.getString("origin") ?: "manual",
        intent = rs.getString("intent"),
        domain = rs.getString("domain"),
        taskType = rs.getString("task_type"),
        note = rs.getString("note"),
        color = rs.getString("color"),
        genesisContext = rs.getString("genesis_context"),
        cronExpression = rs.getString("cron_expression"),
        scheduleEnabled = rs.getBoolean("schedule_enabled"),
        lastScheduledRun = rs.longOrNull("last_scheduled_run"),
        scheduleTimezone = rs.getString("schedule_timezone"),
        notifyOnCondition = rs.getBoolean("notify_on_condition"),
        notifyCondition = rs.getString("notify_condition"),
        notifyUserId = rs.getString("notify_user_id"),
        lastNotifiedAt = rs.longOrNull("last_notified_at"),
        executionPlan = rs.getString("execution_plan"),
        workflowType = rs.getString("workflow_type") ?: "HLW",
        pythonCode = rs.getString("python_code"),
        createdAt = rs.getLong("created_at"),
        updatedAt = rs.getLong("updated_at"),
    )

    companion object {
        // The order defines both the insert column list and the value order in save; save's
        // drop(1) depends on workflow_id being first.
        private val COLUMNS = listOf(
            "workflow_id", "name", "description", "workflow_json", "session_id", "user_id", "project_id",
            "visibility", "origin", "intent", "domain", "task_type", "note", "color", "genesis_context",
            "cron_expression", "schedule_enabled", "last_scheduled_run", "schedule_timezone", "notify_on_condition",
            "notify_condition", "notify_user_id", "last_notified_at", "execution_plan", "workflow_type",
            "python_code", "created_at", "updated_at",
        )
    }
}

/**
 * The [WorkflowRepository] view of a [JdbcWorkflowStore]: the same rows under the names the
 * B-side callers use, plus the ownership and name-scope rules.
 */
class JdbcWorkflowRepository(val store: JdbcWorkflowStore) : WorkflowRepository {

    override fun save(workflow: WorkflowRecord) = store.save(workflow)

    override fun findById(id: String): WorkflowRecord? = store.findById(id)

    override fun findByName(name: String, projectId: Long?): WorkflowRecord? = store.findByName(name, projectId)

    override fun listByProject(projectId: Long?, limit: Int): List<WorkflowRecord> = store.listByProject(projectId, limit)

    override fun listByProjectForUser(projectId: Long, userId: String, limit: Int): List<WorkflowRecord> =
        store.listByProjectForUser(projectId, userId, limit)

    /**
     * False when the workflow does not exist, and also when its stored userId differs, including a
     * null owner.
     */
    override fun isOwnedBy(workflowId: String, userId: String): Boolean = store.findById(workflowId)?.userId == userId

    /**
     * Tries the id first and falls back to a lookup by name only when no row has that id.
     */
    override fun findByKey(key: String): WorkflowRecord? = store.findById(key) ?: store.findByName(key)

    override fun deleteById(id: String): Boolean = store.delete(id)

    /** Same session first, then the user's own workflow in the project, then a shared one there. */
    override fun findByNameScoped(name: String, userId: String?, sessionId: String?, projectId: Long?): WorkflowRecord? {
        // The keyword is the name's text before its first backslash, or the whole name if there is
        // none; example "reports\daily" searches "reports". The LIKE match only gathers candidates
        // with no row limit, and the exact-name filter decides; results stay newest first.
        val candidates = store.searchWorkflows(keyword = name.substringBefore('\\'), projectId = projectId, limit = Int.MAX_VALUE).filter { it.name == name }
        // Because candidates are newest first, each tier takes its newest match. A null sessionId
        // or userId skips that tier, and the last tier accepts any non-PRIVATE or ownerless
        // record.
        return candidates.firstOrNull { sessionId != null && it.sessionId == sessionId }
            ?: candidates.firstOrNull { userId != null && it.userId == userId }
            ?: candidates.firstOrNull { it.visibility != "PRIVATE" || it.userId == null }
    }

    /**
     * The same as findByNameScoped without the session tier.
     */
    override fun findByNameAndProject(name: String, userId: String?, projectId: Long?): WorkflowRecord? =
        findByNameScoped(name, userId, null, projectId)

    override fun isVisibleTo(workflowId: String, userId: String?): Boolean {
        val record = store.findById(workflowId) ?: return false
        // A null userId can see only non-PRIVATE or ownerless records, since a private row with an
        // owner never equals null.
        return record.visibility != "PRIVATE" || record.userId == null || record.userId == userId
    }

    override fun canAccess(workflowId: String, userId: String?, sessionId: String?): Boolean {
        val record = store.findById(workflowId) ?: return false
        // A matching session grants access even to another user's private record; isVisibleTo
        // loads the row a second time.
        return isVisibleTo(workflowId, userId) || (sessionId != null && record.sessionId == sessionId)
    }

    /**
     * The Long userId is turned into a string to match the user_id column. Domain and taskType are
     * filtered in memory, so when either is set up to 500 newest rows are fetched first; with
     * limit 20 and a domain, 500 rows are read, filtered, and the first 20 kept. Only matches
     * among those 500 rows can be returned.
     */
    override fun searchWorkflows(
        keyword: String?,
        domain: String?,
        userId: Long?,
        projectId: Long?,
        fromTime: Long?,
        toTime: Long?,
        taskType: String?,
        limit: Int,
    ): List<WorkflowRecord> =
        store.searchWorkflows(keyword = keyword, dateFrom = fromTime, dateTo = toTime, projectId = projectId, userId = userId?.toString(), limit = if (domain != null || taskType != null) 500 else limit)
            .filter { (domain == null || it.domain == domain) && (taskType == null || it.taskType == taskType) }
            .take(limit)
}
