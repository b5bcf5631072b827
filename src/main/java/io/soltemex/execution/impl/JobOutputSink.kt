package io.soltemex.execution.impl

import io.soltemex.jobs.JobManager

/**
 * 잡 경로 실시간 콜백 — 청크를 [JobManager]로 append.
 */
internal class JobOutputSink(
    private val jobId: String
) : (String) -> Unit {
    override fun invoke(chunk: String) {
        // Every chunk goes to the jobId fixed at construction.
        JobManager.appendOutput(jobId, chunk)
    }
}
