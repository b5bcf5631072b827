/*
 * Renders a workflow record as a dash line with a bracketed id, the name, and the visibility in
 * parentheses.
 */
package io.soltemex.governor.tools

import io.soltemex.hlw.store.WorkflowRecord2

internal object WorkflowLineFormatter {
    fun formatHistoryLine(
        record: WorkflowRecord2,
    ): CharSequence = "- [${record.workflowId}] ${record.name} (${record.visibility})"
}
