/*
 * Holds a batch of agent actions, each paired with its index, plus a parallel flag.
 */
package io.soltemex.governor

import kotlin.collections.IndexedValue

data class ActionGroup(
    val actions: List<IndexedValue<ConversationalGovernor.AgentAction>>,
    val parallel: Boolean
)
