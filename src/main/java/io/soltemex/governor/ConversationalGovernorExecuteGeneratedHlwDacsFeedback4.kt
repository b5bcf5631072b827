/*
 * Renders a map entry as its key followed by its value in parentheses.
 */
package io.soltemex.governor

private object ConversationalGovernorExecuteGeneratedHlwDacsFeedback4 : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, String>): CharSequence {
        return "${it.key}(${it.value})"
    }
}
