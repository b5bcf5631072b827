package io.soltemex.server.registry

/**
 * Action: Delete an HLW Workflow by ID.
 */
internal val DeleteHlwWorkflowAction: (String) -> Boolean = { id ->
    SoltemexRegistry.deleteHlwWorkflow(id)
}
