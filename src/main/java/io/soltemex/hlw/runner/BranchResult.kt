/*
 * Outcome of branch selection: the chosen branch key or an error message.
 */
package io.soltemex.hlw.runner

internal sealed class BranchResult {
    data class BranchSelected(val branchKey: String) : BranchResult()
    data class Failure(val error: String) : BranchResult()
}
