/*
 * Shows an indexed line as L plus its one-based number, so index 0 gives L1, then quoted trimmed
 * text of up to 60 characters.
 */
package io.soltemex.governor

import kotlin.collections.IndexedValue

private object ConversationalGovernorExecuteFileEditInternalCandidates : (IndexedValue<String>) -> CharSequence {
    override fun invoke(it: IndexedValue<String>): CharSequence {
        return "L${it.index + 1}: '${it.value.trim().take(60)}'"
    }
}
