/*
 * Selects the name of a tool use block as a CharSequence.
 */
package io.soltemex.execution.impl

object ToolUseBlockNameSelector : (ToolUseBlock) -> CharSequence {
    override fun invoke(block: ToolUseBlock): CharSequence = block.name
}
