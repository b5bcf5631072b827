/*
 * Overall outcome held by RunnerResult; only COMPLETED makes isAllSuccess true.
 */
package io.soltemex.runner

enum class RunnerStatus {
    COMPLETED,
    FAILED,
    CANCELLED
}
