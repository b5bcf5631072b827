package io.soltemex.jobs

/**
 * Holds the same fields and defaults as JobRecord, but uses JobKindEnum and JobStatusEnum, so
 * values must be converted between the two types.
 */
data class JobRecordData(
    val id: String,
    val userId: String?,
    val sessionId: String?,
    val kind: JobKindEnum,
    val name: String,
    /** the exact command string run */
    val command: String,
    val cwd: String?,
    val startedAt: Long,
    val status: JobStatusEnum = JobStatusEnum.RUNNING,
    val exitCode: Int? = null,
    val endedAt: Long? = null,
    val outputPath: String? = null,
    /** 재개 대상? */
    val resume: Boolean = true,
    val resumeNote: String? = null,
    val origRequest: String? = null,
    val port: Int? = null,
    val tail: String? = null,
)
