package io.soltemex.platform.credential

/**
 * CredentialRepository - 크레덴셜 저장소 인터페이스
 */
interface CredentialRepository {

    /**
     * 크레덴셜 생성
     */
    fun save(
        credentialId: String,
        scope: CredentialScope,
        ownerUserId: Long? = null,
        projectId: Long? = null,
        serviceType: ServiceType,
        serviceName: String,
        data: Map<String, String>
    ): CredentialRecord

    /** credential 필드 데이터 반환 */
    fun findFieldsById(credentialId: String): Map<String, String>?

    /**
     * ID로 크레덴셜 조회 (요약)
     */
    fun findById(credentialId: String): CredentialSummary?

    /**
     * 크레덴셜 존재 여부
     */
    fun exists(credentialId: String): Boolean

    /**
     * serviceType으로 크레덴셜 조회
     */
    fun findByServiceType(serviceType: ServiceType, userId: Long, projectId: Long? = null): String?

    /**
     * 사용자 + 프로젝트 크레덴셜 목록 조회
     */
    fun list(userId: Long, projectId: Long? = null, includeSystem: Boolean = false): List<CredentialSummary>

    /**
     * scope별 크레덴셜 목록 조회
     */
    fun listByScope(scope: CredentialScope, ownerUserId: Long? = null, projectId: Long? = null): List<CredentialSummary>
}
