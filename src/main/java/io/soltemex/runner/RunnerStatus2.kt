/*
 * Lists the three overall outcomes a runner result can report.
 */
package io.soltemex.runner

enum class RunnerStatus2 {
    COMPLETED,
    FAILED,
    CANCELLED
}
