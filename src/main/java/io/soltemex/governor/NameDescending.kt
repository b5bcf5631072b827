/*
 * Yields the paired record's name; the lambda itself imposes no sort direction.
 */
package io.soltemex.governor

private val nameDescending2: (
                    Pair<io.soltemex.hlw.store.WorkflowRecord2, *>
                ) -> String = { (record, _) -> record.name }
