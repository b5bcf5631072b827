package io.soltemex.jobs

import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Jobs the command executor parks in [JobManager] are the ones [JobRegistry] (job command, background jobs) sees. */
class JobRegistryTest {

    private fun awaitStatus(id: String, status: JobStatus): JobRecord? {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            JobRegistry.get(id)?.takeIf { it.status == status }?.let { return it }
            Thread.sleep(50)
        }
        return JobRegistry.get(id)
    }

    private fun start(command: String): JobRecord {
        val process = ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start()
        val output = CompletableFuture.supplyAsync { process.inputStream.readBytes().decodeToString() }
        val job = JobRecord(JobManager.newJobId(), "u-jobs", "s-jobs", JobKind.TASK, "test job", command, null, System.currentTimeMillis())
        return JobManager.start(job, process, output)
    }

    @Test
    fun `a job started in JobManager is seen, tailed and cancelled through JobRegistry`() {
        val job = start("echo started; sleep 30")
        assertEquals(JobStatus.RUNNING, JobRegistry.get(job.id)?.status)
        assertTrue(JobRegistry.runningIn("u-jobs").any { it.id == job.id })
        JobRegistry.onOutput(job.id, "42% done\n")
        assertEquals(42, JobRegistry.progressHint(job.id))

        assertTrue(JobRegistry.cancel(job.id))
        assertEquals(JobStatus.CANCELLED, awaitStatus(job.id, JobStatus.CANCELLED)?.status)
    }

    @Test
    fun `a finished job ends SUCCEEDED or FAILED with its exit code`() {
        val ok = start("echo fine")
        val bad = start("echo broken; exit 3")
        assertEquals(JobStatus.SUCCEEDED, awaitStatus(ok.id, JobStatus.SUCCEEDED)?.status)
        val failed = awaitStatus(bad.id, JobStatus.FAILED)
        assertEquals(JobStatus.FAILED, failed?.status)
        assertEquals(3, failed?.exitCode)
        assertTrue(JobRegistry.tail(bad.id).contains("broken"))
    }
}
