package io.soltemex.governor

/**
 * Prepends "- " to make a list item; the text itself is left unescaped.
 */
private fun String.toBulletLine(): String = "- $this"
