package io.soltemex.sandbox

/**
 * ★ Script Record (Data Class)
 *
 * Project에 등록된 개별 스크립트 정보.
 * 파일 해시로 무결성을 보장한다.
 */
data class ScriptRecord(
    val scriptId: String,
    val name: String,
    val version: Int = 1,
    val filename: String,           // 허용: ^[a-zA-Z0-9_.-]+\.(py|sh|js|ts|r|pl|rb)$
    val fileHash: String,           // SHA-256
    val projectId: Long,
    val ownerUserId: Long,
    val description: String? = null,
    val argsSchema: String? = null,
    val riskLevel: String = "HIGH",
    val approved: Boolean = false,
    val approvedBy: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
