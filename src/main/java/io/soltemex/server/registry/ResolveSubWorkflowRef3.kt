/*
 * Adapts the registry's resolveSubWorkflow into a function from workflow id to nullable workflow.
 */
package io.soltemex.server.registry

import io.soltemex.hlw.model.HlwWorkflow

private data class ResolveSubWorkflowRef3(private val receiver: ServiceRegistry): (String) -> HlwWorkflow? {
    override fun invoke(workflowId: String): HlwWorkflow? =
        receiver.resolveSubWorkflow(workflowId)
}
