package io.soltemex.hlw.runner

/**
 * Flow Control State — Node execution result
 *
 * Indicates how the Runner should proceed after a node completes.
 */
sealed class FlowControl {
    /** Normal: proceed to the next node */
    data object Continue : FlowControl()

    /** SKIP action: skip the node */
    data object Skip : FlowControl()

    /** END action: terminate the workflow */
    data object EndWorkflow : FlowControl()

    /** JUMP action: jump to a specific node */
    data class JumpTo(val nodeId: String) : FlowControl()

    /** FAIL action: node failed */
    data class Failed(val error: String) : FlowControl()

    /** ABORT action: workflow aborted */
    data class Aborted(val error: String) : FlowControl()
}
