/*
 * Status values a job can hold; a new JobRecord defaults to RUNNING.
 */
package io.soltemex.jobs

enum class JobStatus { RUNNING, SUCCEEDED, FAILED, CANCELLED, INTERRUPTED }
