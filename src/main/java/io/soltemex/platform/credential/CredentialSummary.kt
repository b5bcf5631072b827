package io.soltemex.platform.credential

/**
 * 자격 증명 요약.
 *
 * Secret 값을 제외한 안전한 요약 정보.
 */
data class CredentialSummary(
    val credentialId: String,
    val scope: CredentialScope,
    val ownerUserId: Long? = null,
    val projectId: Long? = null,
    val serviceType: CredentialServiceType,
    val serviceName: String,
    /** 저장된 필드 이름 목록 (값 제외) */
    val fields: List<String>,
    /** 마스킹된 미리보기 (예: {"apiToken": "sk-***abc"}) */
    val maskedPreview: Map<String, String>,
    val createdAt: Long,
    val updatedAt: Long
)
