/*
 * Keeps a per-session, in-memory record of job evidence. append puts each entry at the front of
 * its session's deque and drops the oldest entries beyond 100. Lanes for different sessions live
 * in a concurrent map and are created on first use.
 */
package io.soltemex.server.background

import io.soltemex.execution.evidence.EvidenceStatus
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque

/** Where an evidence-lane entry comes from. */
enum class WorkspaceEvidenceSourceType {
    JOB,
}

/**
 * The evidence lane of each session: what ran for it (a background job's log, its status and
 * tail), newest first, the latest [MAX_PER_SESSION] entries in memory.
 */
class EvidenceStreamHub {

    /**
     * Entries are never modified: a later state of the same job is appended as a new entry in
     * front, not written into this one.
     */
    data class Entry(
        val jobId: String,
        val sourceType: WorkspaceEvidenceSourceType,
        val kind: String,
        val label: String,
        val status: EvidenceStatus,
        val ordinal: String,
        val tail: String,
        val outputPath: String,
        val exitCode: Int?,
        val startedAt: Long,
        val endedAt: Long?,
    )

    private val bySession = ConcurrentHashMap<String, ConcurrentLinkedDeque<Entry>>()

    fun append(
        sessionId: String?, jobId: String, sourceType: WorkspaceEvidenceSourceType, kind: String, label: String,
        status: EvidenceStatus, ordinal: String, tail: String, outputPath: String, exitCode: Int?,
        startedAt: Long, endedAt: Long?,
    ) {
        // Entries without a session have no lane to appear in.
        val lane = bySession.computeIfAbsent(sessionId ?: return) { ConcurrentLinkedDeque() }
        lane.addFirst(Entry(jobId, sourceType, kind, label, status, ordinal, tail, outputPath, exitCode, startedAt, endedAt))
        /**
         * Trimming from the tail keeps the newest entries; for example, the 101st append leaves
         * the 100 most recent and drops the first one added.
         */
        while (lane.size > MAX_PER_SESSION) lane.pollLast()
    }

    private companion object {
        const val MAX_PER_SESSION = 100
    }
}
