package io.soltemex.jobs

/**
 * Has the same constants as JobStatus, and JobRecordData defaults its status to RUNNING.
 */
enum class JobStatusEnum { RUNNING, SUCCEEDED, FAILED, CANCELLED, INTERRUPTED }
