package io.soltemex.platform.credential

/**
 * CredentialRecord - 크레덴셜 내부 저장소 (암호화된 데이터 포함)
 */
data class CredentialRecord(
    val credentialId: String,
    val scope: CredentialScope,
    val ownerUserId: Long? = null,
    val projectId: Long? = null,
    val serviceType: ServiceType,
    val serviceName: String,
    val credentialDataEnc: String,  // 암호화된 크레덴셜 데이터
    val createdAt: Long,
    val updatedAt: Long,
)
