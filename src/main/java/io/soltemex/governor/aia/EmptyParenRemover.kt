/*
 * Strips empty or whitespace-only parentheses, e.g. "a ( ) b" becomes "a  b".
 */
package io.soltemex.governor.aia

import kotlin.text.Regex

/**
 * Empty parens remover: `(  )` → ``.
 */
private object EmptyParenRemover {
    fun removeEmptyParens(text: String): String = text.replace(Regex("""\(\s*\)"""), "")
}
