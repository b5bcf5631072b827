package io.soltemex.server.registry

/**
 * Action: Rename an HLW Workflow.
 * Returns true if renamed, false if not found.
 */
internal val RenameHlwWorkflowAction: (String, String) -> Boolean = { id, newName ->
    SoltemexRegistry.renameHlwWorkflow(id, newName) != null
}
