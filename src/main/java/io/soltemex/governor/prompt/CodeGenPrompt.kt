/*
 * Declares an empty singleton object with no members or prompt text.
 */
package io.soltemex.governor.prompt

object CodeGenPrompt
