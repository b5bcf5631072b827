/*
 * Tells whether a stored workflow record exists.
 */
package io.soltemex.server.registry

/** Decision-record presence check. */
internal object RecordPresenceCheck : (String, String) -> Boolean {
    /**
     * The call passes resourceType before recordId, the reverse of this method's parameter order.
     */
    override fun invoke(recordId: String, resourceType: String): Boolean =
        ServiceRegistry.findWorkflowRecord(resourceType, recordId) != null
}
