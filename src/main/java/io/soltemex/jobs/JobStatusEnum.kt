package io.soltemex.jobs

/** The v2 name of [JobStatus]: the same constants. */
typealias JobStatusEnum = JobStatus
