/*
 * Runs suspend blocks as coroutines on the IO dispatcher, allowing at most one RUNNING task per
 * session, and keeps each task and its Job in concurrent maps keyed by taskId. submit records the
 * task, marks it RUNNING and launches the block with the task itself as the ProgressCallback
 * receiver. The coroutine later writes the result text and final status back onto that same task
 * object, which callers read through getTask or listTasks.
 */
package io.soltemex.server.background

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class BackgroundTaskRunner {

    /**
     * SupervisorJob keeps one task's failure from cancelling the other tasks in the scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val tasks = ConcurrentHashMap<String, BackgroundTask>()
    private val jobs  = ConcurrentHashMap<String, Job>()

    /** 세션에 RUNNING 중인 태스크 존재 여부 */
    fun hasRunningTask(sessionId: String) =
        tasks.values.any { it.sessionId == sessionId && it.status == BgTaskStatus.RUNNING }

    /** 백그라운드 실행 제출. 이미 실행 중이면 거절. */
    fun submit(task: BackgroundTask, block: suspend ProgressCallback.() -> String) {
        val existing = tasks.values.firstOrNull {
            it.sessionId == task.sessionId && it.status == BgTaskStatus.RUNNING
        }
        if (existing != null) {
            println("[BG-TASK] BLOCKED duplicate: ${task.taskId.take(8)} — already running ${existing.taskId.take(8)} (${existing.type}) for session ${task.sessionId.take(8)}")
            // A rejected submit only logs; the caller gets no return value telling it the block
            // never ran.
            return
        }

        tasks[task.taskId] = task
        // Status is set before launch so hasRunningTask and later submits see the session as busy
        // immediately.
        task.status = BgTaskStatus.RUNNING

        val job = scope.launch {
            try {
                val result = block(task)
                task.resultMessage = result
                task.status = BgTaskStatus.COMPLETED
                println("[BG-TASK] Completed: ${task.taskId.take(8)} → ${task.type}")
            } catch (e: kotlinx.coroutines.CancellationException) {
                task.status = BgTaskStatus.FAILED
                task.resultMessage = "Task cancelled: ${e.message}"
            } catch (e: Exception) {
                task.status = BgTaskStatus.FAILED
                task.resultMessage = "Task failed: ${e.message}"
                println("[BG-TASK] Failed: ${task.taskId.take(8)} → ${e.message}")
            }
        }
        // Until this put runs, cancelTask for this id returns false.
        jobs[task.taskId] = job
        println("[BG-TASK] Submitted: ${task.taskId.take(8)} (${task.type}) for session ${task.sessionId.take(8)}")
    }

    /** 태스크 결과 조회 */
    fun getTask(taskId: String): BackgroundTask? = tasks[taskId]

    /** 세션별 태스크 목록 */
    fun listTasks(sessionId: String): List<BackgroundTask> =
        tasks.values.filter { it.sessionId == sessionId }.sortedByDescending { it.createdAt }

    /** 태스크 취소 */
    fun cancelTask(taskId: String): Boolean {
        val job = jobs[taskId] ?: return false
        job.cancel()
        return true
    }

    /** 실행 중인 모든 태스크 취소 */
    fun stop() {
        // A cancelled scope cannot be reused, so blocks launched by later submits do not run.
        scope.cancel()
        println("[BG-TASK] Runner stopped")
    }
}
