/*
 * Stores ScheduledJob rows in the soltemex_scheduled_jobs table, and each method opens and closes
 * its own connection from the provider. The constructor creates the table if it is missing, so the
 * table exists before any save or query. save replaces a row by id. active, byUser and find all go
 * through query, which binds string parameters and turns each result row back into a ScheduledJob.
 */
package io.soltemex.server.schedule

import io.soltemex.execution.impl.DbConnectionProvider

import java.sql.Types

/**
 * ScheduledJobStore — 예약 작업 DB 저장소.
 *
 * 커넥션은 [DbConnectionProvider] 경유, 짧게 열고 즉시 닫음.
 */
class ScheduledJobStore(private val db: DbConnectionProvider) {

    /**
     * This runs once per store instance. Because the statement uses IF NOT EXISTS, an existing
     * table and its rows are left as they are.
     */
    init {
        db.getConnection("sched-init").use { conn ->
            conn.createStatement().use { st ->
                st.execute(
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
     * Works as an upsert: any row with the same id is deleted first, then all fifteen columns are
     * written from j. Every stored field, including status, lastRunAt and result, is replaced by
     * the value in j.
     */
    fun save(j: ScheduledJob) {
        db.getConnection("sched-save").use { conn ->
            conn.prepareStatement("DELETE FROM soltemex_scheduled_jobs WHERE id = ?").use { it.setString(1, j.id); it.executeUpdate() }
            conn.prepareStatement(
                """INSERT INTO soltemex_scheduled_jobs (id,user_id,session_id,kind,text,workflow_id,run_at,cron,timezone,late_policy,status,last_run_at,created_at,result,lang)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
            ).use { p ->
                p.setString(1, j.id); p.setString(2, j.userId); p.setString(3, j.sessionId)
                p.setString(4, j.kind); p.setString(5, j.text); p.setString(6, j.workflowId)
                // setLong takes a primitive, so a null Long is written with setNull and the BIGINT
                // type instead.
                if (j.runAt != null) p.setLong(7, j.runAt) else p.setNull(7, Types.BIGINT)
                p.setString(8, j.cron); p.setString(9, j.timezone); p.setString(10, j.latePolicy)
                p.setString(11, j.status)
                if (j.lastRunAt != null) p.setLong(12, j.lastRunAt) else p.setNull(12, Types.BIGINT)
                p.setLong(13, j.createdAt); p.setString(14, j.result); p.setString(15, j.lang)
                p.executeUpdate()
            }
        }
    }

    /** ACTIVE 상태의 작업만. */
    fun active(): List<ScheduledJob> = query("SELECT * FROM soltemex_scheduled_jobs WHERE status = 'ACTIVE'")

    fun byUser(userId: String): List<ScheduledJob> =
        query("SELECT * FROM soltemex_scheduled_jobs WHERE user_id = ? ORDER BY created_at DESC", userId)

    fun find(id: String): ScheduledJob? =
        query("SELECT * FROM soltemex_scheduled_jobs WHERE id = ?", id).firstOrNull()

    /**
     * Each vararg is bound as a string to the placeholders in order, starting at 1. The number of
     * args must equal the number of ? in sql, and active passes none.
     */
    private fun query(sql: String, vararg args: String): List<ScheduledJob> =
        db.getConnection("sched-q").use { conn ->
            conn.prepareStatement(sql).use { p ->
                args.forEachIndexed { i, a -> p.setString(i + 1, a) }
                p.executeQuery().use { rs ->
                    val out = mutableListOf<ScheduledJob>()
                    // getLong returns 0 for SQL NULL, so wasNull is checked right after each read
                    // to turn NULL run_at and last_run_at back into null. A NULL lang becomes
                    // "ko", the same as the constructor default.
                    while (rs.next()) out.add(ScheduledJob(
                        id = rs.getString("id"), userId = rs.getString("user_id"),
                        sessionId = rs.getString("session_id"), kind = rs.getString("kind"),
                        text = rs.getString("text"), workflowId = rs.getString("workflow_id"),
                        runAt = rs.getLong("run_at").let { if (rs.wasNull()) null else it },
                        cron = rs.getString("cron"), timezone = rs.getString("timezone"),
                        latePolicy = rs.getString("late_policy"), status = rs.getString("status"),
                        lastRunAt = rs.getLong("last_run_at").let { if (rs.wasNull()) null else it },
                        createdAt = rs.getLong("created_at"), result = rs.getString("result"),
                        lang = rs.getString("lang") ?: "ko"
                    ))
                    out
                }
            }
        }
}
