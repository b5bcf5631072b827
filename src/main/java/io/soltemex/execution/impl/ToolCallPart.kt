/*
 * Accumulates one streamed tool call: its id, its name and the concatenated argument fragments.
 */
package io.soltemex.execution.impl

class ToolCallPart(var id: String = "", var name: String = "", val args: StringBuilder = StringBuilder())
