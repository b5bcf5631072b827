package io.soltemex.server.registry

import io.soltemex.hlw.store.WorkflowRecord

/**
 * Action: Copy an HLW Workflow with a new name.
 * Returns the new workflow record, or null if source not found.
 */
internal val CopyHlwWorkflowAction: (String, String) -> WorkflowRecord? = { id, newName ->
    SoltemexRegistry.copyHlwWorkflow(id, newName)
}
