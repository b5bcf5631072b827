package io.soltemex.platform.credential

/**
 * 통합 크리덴셜 저장소.
 *
 * 커넥터 크리덴셜과 OAuth 크리덴셜을
 * 하나의 저장소로 통합 관리한다.
 */
interface CredentialStore {

    /**
     * 크리덴셜을 저장한다.
     */
    fun save(
        credentialId: String,
        scope: CredentialScope,
        ownerUserId: Long? = null,
        projectId: Long? = null,
        serviceType: CredentialServiceType,
        serviceName: String,
        data: Map<String, String>,
    ): CredentialRecord

    /**
     * 크리덴셜을 복호화하여 조회한다.
     */
    fun getDecrypted(credentialId: String): Map<String, String>?

    /**
     * 크리덴셜 요약을 조회한다.
     */
    fun getSummary(credentialId: String): CredentialSummary?

    /**
     * 크리덴셜을 삭제한다.
     */
    fun delete(credentialId: String): Boolean

    /**
     * 서비스 타입으로 크리덴셜 ID를 역조회한다.
     */
    fun findByServiceType(
        serviceType: CredentialServiceType,
        userId: Long,
        projectId: Long? = null,
    ): String?

    /**
     * 조회 가능한 크리덴셜 목록을 반환한다.
     */
    fun list(
        userId: Long,
        projectId: Long? = null,
        isAdmin: Boolean = false,
    ): List<CredentialSummary>

    /**
     * 스코프로 필터링한 목록 조회.
     */
    fun listByScope(
        scope: CredentialScope,
        ownerId: Long? = null,
        projectId: Long? = null,
    ): List<CredentialSummary>
}
