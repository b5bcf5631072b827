package io.soltemex.server.registry

/** Runs a scheduled job for its owner through the workflow scheduler. */
internal class ScheduledRunForOwner(
    private val scheduler: io.soltemex.server.schedule.WorkflowScheduler2
) : suspend (String, io.soltemex.server.schedule.ScheduledJob2) -> String {
    /**
     * Returns whatever string runForOwner produces; no checks happen here first.
     */
    override suspend fun invoke(
        workflowId: String,
        job: io.soltemex.server.schedule.ScheduledJob2
    ): String = scheduler.runForOwner(workflowId, job)
}
