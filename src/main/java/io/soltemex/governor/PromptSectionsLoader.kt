/*
 * Loads the cmd-agent-sections prompt; any thrown failure yields an empty string instead.
 */
package io.soltemex.governor

private val loadPromptSections: () -> String = {
        runCatching { PromptLoader.loadPrompt("cmd-agent-sections") }.getOrDefault("")
    }
