package io.soltemex.jobs

/**
 * Persist job records.
 */
interface JobStore {
    fun save(job: JobRecord)
    /**
     * Returns null when no record has this id.
     */
    fun find(id: String): JobRecord?
    fun byUser(userId: String, limit: Int = 50): List<JobRecord>
    /** Jobs still RUNNING. */
    fun running(): List<JobRecord>
}
