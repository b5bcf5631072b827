package io.soltemex.platform.credential

/**
 * 통합 크리덴셜 레코드.
 *
 * 크리덴셜 데이터는 암호화된 문자열(credentialDataEnc)로 보관한다.
 */
data class CredentialRecord(
    val credentialId: String,
    val scope: CredentialScope,
    val ownerUserId: Long? = null,
    val projectId: Long? = null,
    val serviceType: CredentialServiceType,
    val serviceName: String,
    val credentialDataEnc: String,
    val createdAt: Long,
    val updatedAt: Long,
)
