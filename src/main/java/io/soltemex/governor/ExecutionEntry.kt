/*
 * Records one executed command with its output, exit code and success flag.
 */
package io.soltemex.governor

import java.time.Instant

/**
 * exitCode may be null, and timestamp defaults to the instant the entry is constructed.
 */
data class ExecutionEntry(
    val id: String,
    val command: String,
    val type: String,
    val output: String,
    val exitCode: Int? = null,
    val success: Boolean,
    val timestamp: Instant = Instant.now()
)
