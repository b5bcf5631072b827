/*
 * Serializable settings record holding a binary path, working directory, model name, active flag
 * and two millisecond timestamps, each with a default.
 */
package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated per construction, so updatedAt records creation time and workingDirectory
 * reads the user.home property unless given.
 */
@Serializable
data class CodexConfig(
    val binaryPath: String = "codex",
    val workingDirectory: String = System.getProperty("user.home"),
    val defaultModel: String = DEFAULT_MODEL,
    val active: Boolean = false,
    val lastSeen: Long = 0,
    val updatedAt: Long = System.currentTimeMillis(),
) {
    companion object {
        const val DEFAULT_MODEL = "gpt-5.4"
    }
}
