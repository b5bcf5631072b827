/*
 * Holds the outcome of a Decide node: the chosen branch key or an error.
 */
package io.soltemex.hlw.runner

/** Decide branch selection result */
sealed class DecideResult {
    data class BranchSelected(val branchKey: String) : DecideResult()
    data class Failure(val error: String) : DecideResult()
}
