/*
 * Turns each line feed into a backslash-n pair; carriage returns stay unchanged.
 */
package io.soltemex.governor

private val escapeNewlines: String.() -> String = {
        replace("\n", "\\n")
    }
