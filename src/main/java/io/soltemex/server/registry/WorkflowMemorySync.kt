package io.soltemex.server.registry

import java.time.Instant

/**
 * Workflow in-memory sync. Parses the workflow JSON of a stored record and
 * installs / replaces the entry in the in-memory workflow map, carrying over
 * the record's visibility / origin / note / color / genesisContext.
 */
internal object WorkflowMemorySync : (io.soltemex.hlw.store.WorkflowRecord2) -> Unit {
    /** A non-success parse is skipped silently; exceptions are logged. */
    private fun syncWorkflowToMemory(record: io.soltemex.hlw.store.WorkflowRecord2) {
        try {
            val parseResult = io.soltemex.hlw.parser.HlwParser2.parseAndValidate(record.workflowJson)
            if (parseResult is io.soltemex.hlw.parser.HlwParseResult.Success) {
                // A userId that is not a valid number becomes null instead of failing the sync.
                // createdAt holds the record's creation time as an ISO-8601 instant, not the time
                // of this parse.
                val entry = HlwWorkflowEntry(
                    id = record.workflowId,
                    workflow = parseResult.workflow,
                    rawJson = record.workflowJson,
                    createdAt = Instant.ofEpochMilli(record.createdAt).toString(),
                    projectId = record.projectId,
                    ownerId = record.userId?.toLongOrNull(),
                    visibility = record.visibility,
                    origin = record.origin,
                    note = record.note,
                    color = record.color,
                    genesisContext = record.genesisContext
                )
                // Keyed by workflowId, so a later sync of the same id replaces the earlier entry.
                ServiceRegistry.workflowMap()[record.workflowId] = entry
                println("[REGISTRY] Synced workflow to memory: ${record.name} (id=${record.workflowId}, origin=${record.origin})")
            }
        } catch (e: Exception) {
            // Any exception, including one from parsing, is logged and swallowed, so a bad record
            // never throws to the caller.
            println("[REGISTRY] Failed to sync workflow to memory: ${e.message}")
        }
    }

    override fun invoke(record: io.soltemex.hlw.store.WorkflowRecord2) {
        syncWorkflowToMemory(record)
    }
}
