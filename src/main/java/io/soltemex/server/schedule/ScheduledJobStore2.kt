/*
 * Stores ScheduledJob2 records in one SQL table and creates that table when the store is built.
 * Each method borrows its own connection from the provider and closes it through use. save
 * replaces a row by id by deleting it and then inserting it again. The three readers share one
 * private query helper, which binds string parameters by position and maps each row back to a
 * ScheduledJob2.
 */
package io.soltemex.server.schedule

import io.soltemex.execution.impl.DbConnectionProvider

/**
 * ScheduledJob 영속 저장소.
 *
 * # 테이블 (soltemex_scheduled_jobs)
 *
 *   id              VARCHAR(16)   PK
 *   user_id         VARCHAR(128)  NOT NULL
 *   session_id      VARCHAR(64)
 *   kind            VARCHAR(16)   NOT NULL
 *   text            TEXT          NOT NULL
 *   workflow_id     VARCHAR(128)
 *   run_at          BIGINT
 *   cron            VARCHAR(64)
 *   timezone        VARCHAR(64)   NOT NULL
 *   late_policy     VARCHAR(16)   NOT NULL
 *   status          VARCHAR(16)   NOT NULL
 *   last_run_at     BIGINT                    -- 최근 fire 시각
 *   created_at      BIGINT        NOT NULL
 *   result          TEXT                      -- 실행 결과
 *   lang            VARCHAR(8)                -- 없으면 "ko"
 */
class ScheduledJobStore2(private val connectionProvider: DbConnectionProvider) {

    /**
     * CREATE TABLE IF NOT EXISTS lets construction run again without error, but it leaves an
     * existing table untouched, so column changes written here never reach a table that already
     * exists.
     */
    init {
        connectionProvider.getConnection("sched-init").use { conn ->
            conn.createStatement().use { stmt ->
                stmt.execute(
                    """CREATE TABLE IF NOT EXISTS soltemex_scheduled_jobs (
    id VARCHAR(16) PRIMARY KEY, user_id VARCHAR(128) NOT NULL, session_id VARCHAR(64),
    kind VARCHAR(16) NOT NULL, text TEXT NOT NULL, workflow_id VARCHAR(128),
    run_at BIGINT, cron VARCHAR(64), timezone VARCHAR(64) NOT NULL, late_policy VARCHAR(16) NOT NULL,
    status VARCHAR(16) NOT NULL, last_run_at BIGINT, created_at BIGINT NOT NULL, result TEXT, lang VARCHAR(8))"""
                )
            }
        }
    }

    /**
     * If the id is new, the DELETE removes zero rows and the INSERT adds it. If the id exists, the
     * whole row is replaced with the job's current values, so a null field in job also clears that
     * column.
     */
    fun save(job: ScheduledJob2) {
        connectionProvider.getConnection("sched-save").use { conn ->
            conn.prepareStatement("DELETE FROM soltemex_scheduled_jobs WHERE id = ?").use { ps ->
                ps.setString(1, job.jobId); ps.executeUpdate()
            }
            conn.prepareStatement(
                """INSERT INTO soltemex_scheduled_jobs (id,user_id,session_id,kind,text,workflow_id,run_at,cron,timezone,late_policy,status,last_run_at,created_at,result,lang)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
            ).use { ps ->
                ps.setString(1, job.jobId)
                ps.setString(2, job.userId)
                ps.setString(3, job.sessionId)
                ps.setString(4, job.kind)
                ps.setString(5, job.text)
                ps.setString(6, job.workflowId)
                // setLong only takes a primitive, so a null runAt has to be bound with setNull and
                // the BIGINT type; lastRunAt below is handled the same way.
                if (job.runAt != null) ps.setLong(7, job.runAt) else ps.setNull(7, java.sql.Types.BIGINT)
                ps.setString(8, job.cron)
                ps.setString(9, job.timezone)
                ps.setString(10, job.latePolicy)
                ps.setString(11, job.status)
                if (job.lastRunAt != null) ps.setLong(12, job.lastRunAt) else ps.setNull(12, java.sql.Types.BIGINT)
                ps.setLong(13, job.createdAt)
                ps.setString(14, job.result)
                ps.setString(15, job.lang)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Matches only rows whose status is exactly 'ACTIVE'; no ORDER BY is given, so the row order
     * is whatever the database returns.
     */
    fun listActive(): List<ScheduledJob2> = query("SELECT * FROM soltemex_scheduled_jobs WHERE status = 'ACTIVE'")
    /**
     * Newest jobs come first because rows are sorted by created_at descending.
     */
    fun listByUser(userId: String): List<ScheduledJob2> = query("SELECT * FROM soltemex_scheduled_jobs WHERE user_id = ? ORDER BY created_at DESC", userId)
    /**
     * id is the primary key, so at most one row can match; the result is null when none does.
     */
    fun findById(id: String): ScheduledJob2? = query("SELECT * FROM soltemex_scheduled_jobs WHERE id = ?", id).firstOrNull()

    /**
     * Every param is bound with setString at position index + 1, so the number of ? marks in sql
     * must equal params.size.
     */
    private fun query(sql: String, vararg params: String): List<ScheduledJob2> {
        connectionProvider.getConnection("sched-q").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                params.forEachIndexed { i, p -> ps.setString(i + 1, p) }
                ps.executeQuery().use { rs ->
                    val out = mutableListOf<ScheduledJob2>()
                    while (rs.next()) {
                        // getLong returns 0 for SQL NULL, so wasNull is checked right after run_at
                        // and last_run_at to keep a stored 0 apart from a missing value. A null
                        // lang becomes "ko".
                        out.add(
                            ScheduledJob2(
                                jobId = rs.getString("id"),
                                userId = rs.getString("user_id"),
                                sessionId = rs.getString("session_id"),
                                kind = rs.getString("kind"),
                                text = rs.getString("text"),
                                workflowId = rs.getString("workflow_id"),
                                runAt = rs.getLong("run_at").let { v -> if (rs.wasNull()) null else v },
                                cron = rs.getString("cron"),
                                timezone = rs.getString("timezone"),
                                latePolicy = rs.getString("late_policy"),
                                status = rs.getString("status"),
                                lastRunAt = rs.getLong("last_run_at").let { v -> if (rs.wasNull()) null else v },
                                createdAt = rs.getLong("created_at"),
                                result = rs.getString("result"),
                                lang = rs.getString("lang") ?: "ko"
                            )
                        )
                    }
                    // Returns an empty list when no rows match.
                    return out
                }
            }
        }
    }
}
