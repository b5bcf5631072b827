package io.soltemex.platform.credential

/**
 * CredentialSummary - 외부 노출용 (마스킹된 데이터)
 */
data class CredentialSummary(
    val credentialId: String,
    val scope: CredentialScope,
    val ownerUserId: Long? = null,
    val projectId: Long? = null,
    val serviceType: ServiceType,
    val serviceName: String,
    val fields: List<String>,
    val maskedPreview: Map<String, String>,
    val createdAt: Long,
    val updatedAt: Long,
)
