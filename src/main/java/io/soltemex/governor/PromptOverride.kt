/*
 * Returns the text of SOLTEMEX_HOME/prompts/<name>.txt when the variable is set and not blank and
 * that path is a regular file; otherwise returns empty text.
 */
package io.soltemex.governor

import java.io.File

/**
 * PromptOverride — prompt text an operator places on disk to replace a packaged prompt.
 *
 * [PromptLoader] asks it first: `$SOLTEMEX_HOME/prompts/{name}.txt` wins over the packaged
 * resource when it exists and is not empty.
 */
object PromptOverride {

    /** The override text for [name], or "" when there is none. */
    fun read(name: String): String {
        val home = System.getenv("SOLTEMEX_HOME")?.takeIf { it.isNotBlank() } ?: return ""
        val file = File(home, "prompts/$name.txt")
        return if (file.isFile) file.readText() else ""
    }
}
