/*
 * Returns the first element's createdAt; the key itself carries no ordering direction.
 */
package io.soltemex.governor

private val createdAtDescending: (
                    Pair<io.soltemex.hlw.store.WorkflowRecord2, *>
                ) -> Long = { (record, _) -> record.createdAt }
