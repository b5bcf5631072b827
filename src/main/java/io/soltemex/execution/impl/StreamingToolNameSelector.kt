/*
 * Maps a tool use block to its name as a CharSequence.
 */
package io.soltemex.execution.impl

object StreamingToolNameSelector : (ToolUseBlock) -> CharSequence {
    override fun invoke(block: ToolUseBlock): CharSequence = block.name
}
