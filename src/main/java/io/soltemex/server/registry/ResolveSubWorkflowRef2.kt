/*
 * Function object forwarding a workflow id to the registry's resolveSubWorkflow, returning its
 * nullable result.
 */
package io.soltemex.server.registry

import io.soltemex.hlw.model.HlwWorkflow

private data class ResolveSubWorkflowRef2(private val receiver: ServiceRegistry): (String) -> HlwWorkflow? {
    override fun invoke(workflowId: String): HlwWorkflow? =
        receiver.resolveSubWorkflow(workflowId)
}
