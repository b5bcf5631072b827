/*
 * Key selector returning updatedAt of the record in each pair's first slot.
 */
package io.soltemex.governor

private val updatedAtAscending: (
    Pair<io.soltemex.hlw.store.WorkflowRecord2, *>
) -> Long = { (record, _) -> record.updatedAt }
