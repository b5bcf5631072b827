/*
 * Extracts updatedAt from the pair's WorkflowRecord2, the same key as updatedAtDescending2.
 */
package io.soltemex.governor

private val updatedAtDescending3: (
                        Pair<io.soltemex.hlw.store.WorkflowRecord2, *>
                    ) -> Long = { (record, _) -> record.updatedAt }
