/*
 * Declares a singleton object that has no members at all.
 */
package io.soltemex.governor.prompts

object PromptTemplates
