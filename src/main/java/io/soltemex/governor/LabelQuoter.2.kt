package io.soltemex.governor

/**
 * Wraps in single quotes; quotes inside the label are not escaped.
 */
private fun ConversationalGovernor.ChatLabel.quoteLabel(): String = "'${this.label}'"
