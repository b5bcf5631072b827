package io.soltemex.sandbox

import java.nio.file.Path

/**
 * Sandbox 정보
 */
data class SandboxInfo(
    val id: String,
    val path: Path,
    val userId: String,
    val sessionId: String,
    val projectId: Long? = null,      // ★ 연관 프로젝트 ID (없으면 null)
    val createdAt: Long,
    val maxDiskMB: Long = 1024,
    val maxFiles: Int = 10000
)
