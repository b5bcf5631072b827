/*
 * Persists JobRecord rows in the soltemex_jobs table over JDBC, taking a fresh connection from
 * DbConnectionProvider for each call. The constructor creates the table if it is missing. save
 * replaces a row by deleting and re-inserting it, truncating the name and tail. All reads go
 * through query, which maps rows back to JobRecord. Unknown kind or status strings fall back to
 * TASK or FAILED, and SQL NULL in the numeric optional columns comes back as null.
 */
package io.soltemex.server.background

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.jobs.JobKind
import io.soltemex.jobs.JobRecord
import io.soltemex.jobs.JobStatus
import io.soltemex.jobs.JobStore

class JdbcJobStore(private val db: DbConnectionProvider) : JobStore {
    init {
        // This runs at construction, so a failed connection or DDL error makes the constructor
        // throw.
        db.getConnection("jobs-init").use { c ->
            c.createStatement().use { it.execute("""CREATE TABLE IF NOT EXISTS soltemex_jobs (
                    id VARCHAR(16) PRIMARY KEY, user_id VARCHAR(128), session_id VARCHAR(64), kind VARCHAR(16) NOT NULL,
                    name VARCHAR(256) NOT NULL, command TEXT NOT NULL, cwd TEXT, started_at BIGINT NOT NULL, status VARCHAR(16) NOT NULL,
                    exit_code INT, ended_at BIGINT, output_path TEXT, resume BOOLEAN, resume_note TEXT, orig_request TEXT, port INT, tail TEXT)""") }
        }
    }

    override fun save(job: JobRecord) {
        // An upsert is emulated with a delete followed by an insert on the same connection. Saving
        // an existing id replaces every column.
        db.getConnection("jobs-save").use { c ->
            c.prepareStatement("DELETE FROM soltemex_jobs WHERE id = ?").use { it.setString(1, job.id); it.executeUpdate() }
            c.prepareStatement(
                """INSERT INTO soltemex_jobs (id,user_id,session_id,kind,name,command,cwd,started_at,status,exit_code,ended_at,output_path,resume,resume_note,orig_request,port,tail)
                VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"""
            ).use { p ->
                p.setString(1, job.id); p.setString(2, job.userId); p.setString(3, job.sessionId); p.setString(4, job.kind.name)
                // Cutting the name to 256 characters matches the VARCHAR(256) column.
                p.setString(5, job.name.take(256)); p.setString(6, job.command); p.setString(7, job.cwd)
                p.setLong(8, job.startedAt); p.setString(9, job.status.name)
                // setInt cannot take null, so a missing value is bound with setNull and its SQL
                // type.
                job.exitCode?.let { p.setInt(10, it) } ?: p.setNull(10, java.sql.Types.INTEGER)
                job.endedAt?.let { p.setLong(11, it) } ?: p.setNull(11, java.sql.Types.BIGINT)
                p.setString(12, job.outputPath); p.setBoolean(13, job.resume); p.setString(14, job.resumeNote); p.setString(15, job.origRequest)
                job.port?.let { p.setInt(16, it) } ?: p.setNull(16, java.sql.Types.INTEGER)
                // The newest end of the tail is kept. For example, a 10,000-character tail stores
                // only its last 4,000 characters.
                p.setString(17, job.tail?.takeLast(4000))
                p.executeUpdate()
            }
        }
    }

    override fun find(id: String): JobRecord? = query("SELECT * FROM soltemex_jobs WHERE id = ?", id).firstOrNull()
    /**
     * All of the user's rows are fetched and the limit is applied in memory. A negative limit
     * makes take throw.
     */
    override fun byUser(userId: String, limit: Int): List<JobRecord> = query("SELECT * FROM soltemex_jobs WHERE user_id = ? ORDER BY started_at DESC", userId).take(limit)
    /**
     * The literal matches JobStatus.RUNNING.name, which is the value save writes.
     */
    override fun running(): List<JobRecord> = query("SELECT * FROM soltemex_jobs WHERE status = 'RUNNING'")

    /**
     * Each argument is bound as a string at its 1-based position.
     */
    private fun query(sql: String, vararg args: String): List<JobRecord> = db.getConnection("jobs-q").use { c ->
        c.prepareStatement(sql).use { p ->
            args.forEachIndexed { i, a -> p.setString(i + 1, a) }
            p.executeQuery().use { rs ->
                buildList { while (rs.next()) add(JobRecord(
                    rs.getString("id"), rs.getString("user_id"), rs.getString("session_id"),
                    runCatching { JobKind.valueOf(rs.getString("kind")) }.getOrDefault(JobKind.TASK),
                    rs.getString("name"), rs.getString("command"), rs.getString("cwd"), rs.getLong("started_at"),
                    runCatching { JobStatus.valueOf(rs.getString("status")) }.getOrDefault(JobStatus.FAILED),
                    rs.getInt("exit_code").let { if (rs.wasNull()) null else it }, rs.getLong("ended_at").let { if (rs.wasNull()) null else it },
                    rs.getString("output_path"), rs.getBoolean("resume"), rs.getString("resume_note"), rs.getString("orig_request"),
                    rs.getInt("port").let { if (rs.wasNull()) null else it }, rs.getString("tail")
                )) }
            }
        }
    }
}
