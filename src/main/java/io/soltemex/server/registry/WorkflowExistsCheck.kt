/*
 * Reports whether the registry holds a workflow with the given id.
 */
package io.soltemex.server.registry

/** Workflow-exists check by id. */
internal object WorkflowExistsCheck : (String) -> Boolean {
    override fun invoke(workflowId: String): Boolean = ServiceRegistry.hasWorkflow(workflowId)
}
