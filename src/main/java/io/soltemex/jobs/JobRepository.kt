package io.soltemex.jobs

/**
 * Durable job records for [JobManager]: [JobStore] under the names JobManager calls.
 * [listAll] returns the rows still marked RUNNING (what startup recovery reconciles).
 */
interface JobRepository {
    fun save(job: JobRecordData)
    fun findById(id: String): JobRecordData?
    fun listByUser(userId: String, limit: Int = 50): List<JobRecordData>
    fun listAll(): List<JobRecordData>
}

/** A [JobStore] seen as a [JobRepository]. */
class JobStoreRepository(val store: JobStore) : JobRepository {
    override fun save(job: JobRecordData) = store.save(job)
    override fun findById(id: String): JobRecordData? = store.find(id)
    override fun listByUser(userId: String, limit: Int): List<JobRecordData> = store.byUser(userId, limit)
    override fun listAll(): List<JobRecordData> = store.running()
}
