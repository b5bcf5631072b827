package io.soltemex.server.routes

/**
 * Links a file path to one user and session, valid until expiresAt.
 */
data class ShareEntry(
    val userId: String,
    val sessionId: String,
    val filePath: String,
    val expiresAt: Long
)
