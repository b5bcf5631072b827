package io.soltemex.governor

/** Formats one prompt line as a `- ` list item. */
internal fun formatPromptLine(s: String): String = "- $s"
