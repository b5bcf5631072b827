/*
 * Lists the four outcomes a workflow execution result can report.
 */
package io.soltemex.hlw.runner

enum class ExecutionStatus {
    COMPLETED,
    FAILED,
    ABORTED,
    ENDED_EARLY
}
