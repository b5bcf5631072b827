package io.soltemex.governor

/**
 * 라벨 이름을 작은따옴표로 감싸 rendering하는 helper.
 */
private val quoteLabel: ConversationalGovernor.ChatLabel.() -> String = { "'${name}'" }

/**
 * Wraps in single quotes; quotes inside the label are not escaped.
 */
private fun ConversationalGovernor.ChatLabel.quoteLabel(): String = "'${this.label}'"
