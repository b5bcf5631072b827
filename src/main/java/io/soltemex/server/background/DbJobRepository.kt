/*
 * Persists background job records in the soltemex_jobs table through DbConnectionProvider, so they
 * outlive a restart. Construction creates the table, save writes a whole record, and every read
 * goes through the private query helper, which maps rows back into JobRecordData. Each call opens
 * its own connection and closes it with use.
 */
package io.soltemex.server.background

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.jobs.JobKindEnum
import io.soltemex.jobs.JobRecordData
import io.soltemex.jobs.JobRepository
import io.soltemex.jobs.JobStatusEnum

/**
 * DB 백킹 JobRepository — soltemex_jobs 테이블에 저장되어 재기동 후에도 유지.
 */
class DbJobRepository(private val db: DbConnectionProvider) : JobRepository {

    /**
     * Runs once per instance, before any other method can be called, and creates the table if it
     * is absent. save and query assume the table exists, and the column widths here bound what
     * save may write.
     */
    init {
        db.getConnection("jobs-init").use { conn ->
            conn.createStatement().use { st ->
                st.execute(
                    """CREATE TABLE IF NOT EXISTS soltemex_jobs (
                    id VARCHAR(16) PRIMARY KEY, user_id VARCHAR(128), session_id VARCHAR(64), kind VARCHAR(16) NOT NULL,
                    name VARCHAR(256) NOT NULL, command TEXT NOT NULL, cwd TEXT, started_at BIGINT NOT NULL, status VARCHAR(16) NOT NULL,
                    exit_code INT, ended_at BIGINT, output_path TEXT, resume BOOLEAN, resume_note TEXT, orig_request TEXT, port INT, tail TEXT)"""
                )
            }
        }
    }

    /**
     * Works as an upsert by deleting and then inserting on the same connection. Every column is
     * rewritten from the record, so a save replaces all fields rather than merging them.
     */
    override fun save(job: JobRecordData) {
        db.getConnection("jobs-save").use { conn ->
            // 기존 행 삭제 후 삽입 (upsert)
            conn.prepareStatement("DELETE FROM soltemex_jobs WHERE id = ?").use { ps ->
                ps.setString(1, job.id); ps.executeUpdate()
            }
            conn.prepareStatement(
                """INSERT INTO soltemex_jobs (id,user_id,session_id,kind,name,command,cwd,started_at,status,exit_code,ended_at,output_path,resume,resume_note,orig_request,port,tail)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
            ).use { ps ->
                ps.setString(1, job.id)
                ps.setString(2, job.userId)
                ps.setString(3, job.sessionId)
                ps.setString(4, job.kind.name)
                // Cut to 256 characters to fit the VARCHAR(256) name column.
                ps.setString(5, job.name.take(256))
                ps.setString(6, job.command)
                ps.setString(7, job.cwd)
                ps.setLong(8, job.startedAt)
                ps.setString(9, job.status.name)
                // Nullable numbers need an explicit setNull with the SQL type, because setInt and
                // setLong take primitives.
                job.exitCode?.let { ps.setInt(10, it) } ?: ps.setNull(10, java.sql.Types.INTEGER)
                job.endedAt?.let { ps.setLong(11, it) } ?: ps.setNull(11, java.sql.Types.BIGINT)
                ps.setString(12, job.outputPath)
                ps.setBoolean(13, job.resume)
                ps.setString(14, job.resumeNote)
                ps.setString(15, job.origRequest)
                job.port?.let { ps.setInt(16, it) } ?: ps.setNull(16, java.sql.Types.INTEGER)
                // Keeps only the last 4000 characters, so a 5000-character tail is stored from
                // index 1000 onward; a null tail stays null.
                ps.setString(17, job.tail?.takeLast(4000))
                ps.executeUpdate()
            }
        }
    }

    /**
     * id is the primary key, so at most one row matches; returns null when none does.
     */
    override fun findById(id: String): JobRecordData? = query("SELECT * FROM soltemex_jobs WHERE id = ?", id).firstOrNull()

    /**
     * All of the user's rows are read newest first, and the limit is applied in memory: 12 rows
     * with limit 5 return the 5 latest.
     */
    override fun listByUser(userId: String, limit: Int): List<JobRecordData> =
        query("SELECT * FROM soltemex_jobs WHERE user_id = ? ORDER BY started_at DESC", userId).take(limit)

    /**
     * Returns only rows whose status is RUNNING.
     */
    override fun listAll(): List<JobRecordData> = query("SELECT * FROM soltemex_jobs WHERE status = 'RUNNING'")

    /**
     * Binds each arg as a string at positions 1..n in order, then maps every result row; no rows
     * gives an empty list.
     */
    private fun query(sql: String, vararg args: String): List<JobRecordData> =
        db.getConnection("jobs-q").use { conn ->
            conn.prepareStatement(sql).use { ps ->
                args.forEachIndexed { i, v -> ps.setString(i + 1, v) }
                ps.executeQuery().use { rs ->
                    val out = mutableListOf<JobRecordData>()
                    while (rs.next()) out.add(JobRecordData(
                        id = rs.getString("id"),
                        userId = rs.getString("user_id"),
                        sessionId = rs.getString("session_id"),
                        kind = runCatching { JobKindEnum.valueOf(rs.getString("kind")) }.getOrDefault(JobKindEnum.TASK),
                        name = rs.getString("name"),
                        command = rs.getString("command"),
                        cwd = rs.getString("cwd"),
                        startedAt = rs.getLong("started_at"),
                        status = runCatching { JobStatusEnum.valueOf(rs.getString("status")) }.getOrDefault(JobStatusEnum.FAILED),
                        exitCode = rs.getInt("exit_code").takeIf { !rs.wasNull() },
                        endedAt = rs.getLong("ended_at").takeIf { !rs.wasNull() },
                        outputPath = rs.getString("output_path"),
                        resume = rs.getBoolean("resume"),
                        resumeNote = rs.getString("resume_note"),
                        origRequest = rs.getString("orig_request"),
                        port = rs.getInt("port").takeIf { !rs.wasNull() },
                        tail = rs.getString("tail"),
                    ))
                    out
                }
            }
        }
}
