/*
 * Key selector returning the paired WorkflowRecord2's name, ignoring the second value.
 */
package io.soltemex.governor

private val nameAscending: (
    Pair<io.soltemex.hlw.store.WorkflowRecord2, *>
) -> String = { (record, _) -> record.name }
