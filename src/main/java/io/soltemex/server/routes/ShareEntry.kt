package io.soltemex.server.routes

/**
 * 공유 링크 항목
 *
 * Links a file path to one user and session, valid until expiresAt.
 */
data class ShareEntry(
    val userId: String,
    val sessionId: String,
    val filePath: String,
    val expiresAt: Long
)
