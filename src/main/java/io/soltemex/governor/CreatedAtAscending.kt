/*
 * Key selector returning createdAt of the WorkflowRecord2 in the pair's first slot.
 */
package io.soltemex.governor

private val createdAtAscending: (
    Pair<io.soltemex.hlw.store.WorkflowRecord2, *>
) -> Long = { (record, _) -> record.createdAt }
