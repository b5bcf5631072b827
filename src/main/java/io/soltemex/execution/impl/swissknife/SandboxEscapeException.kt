/*
 * Thrown by SwissKnifeContext.resolvePath when a normalized path falls outside sandboxRoot.
 */
package io.soltemex.execution.impl.swissknife

/**
 * Subclassing SecurityException means any handler catching SecurityException also catches this.
 */
class SandboxEscapeException(message: String) : SecurityException(message)
