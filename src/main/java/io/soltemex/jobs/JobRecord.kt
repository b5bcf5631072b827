/*
 * Holds one job's state as an immutable value that JobStore saves, finds by id and lists by user.
 */
package io.soltemex.jobs

/**
 * Defaults fit a job just started: RUNNING status, resume true, and exit code, end time and output
 * path all null.
 */
data class JobRecord(
    val id: String,
    val userId: String?,
    val sessionId: String?,
    val kind: JobKind,
    val name: String,
    val command: String,
    val cwd: String?,
    val startedAt: Long,
    val status: JobStatus = JobStatus.RUNNING,
    val exitCode: Int? = null,
    val endedAt: Long? = null,
    val outputPath: String? = null,
    val resume: Boolean = true,
    val resumeNote: String? = null,
    val origRequest: String? = null,
    val port: Int? = null,
    val tail: String? = null,
)
