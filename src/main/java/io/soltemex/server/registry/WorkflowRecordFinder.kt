/*
 * Looks up a stored workflow record by resource type and id, returning the registry's nullable
 * result unchanged.
 */
package io.soltemex.server.registry

/** Workflow record find-by-id lookup. */
internal object WorkflowRecordFinder : (String, String) -> io.soltemex.hlw.store.WorkflowRecord2? {
    override fun invoke(resourceType: String, recordId: String): io.soltemex.hlw.store.WorkflowRecord2? =
        ServiceRegistry.findWorkflowRecord(resourceType, recordId)
}
