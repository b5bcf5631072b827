package io.soltemex.platform.store

import io.soltemex.knowledge.KnowledgeCategory
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.platform.model.ApiKeyRecord
import io.soltemex.platform.model.Project
import io.soltemex.platform.model.ProjectMember
import io.soltemex.platform.model.ProjectMemory
import io.soltemex.platform.model.ProjectPolicy
import io.soltemex.platform.model.ProjectRole
import io.soltemex.platform.model.ProxyUsageSummary
import io.soltemex.platform.model.SandboxMount
import io.soltemex.platform.model.SystemLlmConfig
import io.soltemex.platform.model.SystemSettings
import io.soltemex.platform.model.User
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.platform.model.UserMemory
import io.soltemex.platform.model.UserProviderKey

/**
 * PlatformStore - 멀티테넌시 데이터 영속화 계약
 */
interface PlatformStore {

    // ==================== User ====================

    /** 사용자 생성 */
    fun createUser(email: String, displayName: String, passwordHash: String,
                   alias: String? = null, avatarEmoji: String? = null): User

    /** ID로 사용자 조회 */
    fun findUserById(userId: Long): User?

    /** 이메일로 사용자 조회 */
    fun findUserByEmail(email: String): User?

    /** 사용자 수정 */
    fun updateUser(userId: Long, displayName: String? = null, alias: String? = null,
                   avatarEmoji: String? = null, isActive: Boolean? = null,
                   isAdmin: Boolean? = null, canCreateProject: Boolean? = null,
                   email: String? = null): Boolean

    /** 비밀번호 변경 */
    fun updatePasswordHash(userId: Long, newPasswordHash: String): Boolean

    /** 전체 사용자 목록 */
    fun listUsers(): List<User>

    // ==================== Project ====================

    /** 프로젝트 생성 */
    fun createProject(name: String, description: String?, ownerUserId: Long, defaultModel: String): Project

    /** 프로젝트 조회 */
    fun findProjectById(projectId: Long): Project?

    /** 프로젝트 수정 */
    fun updateProject(projectId: Long, name: String? = null, description: String? = null,
                      defaultModel: String? = null): Boolean

    /** 프로젝트 삭제 */
    fun deleteProject(projectId: Long, requestUserId: Long): Boolean

    /** 유저가 소유하거나 멤버로 있는 프로젝트 목록 */
    fun listProjectsForUser(userId: Long): List<Project>

    /** 기본 프로젝트 생성 또는 기존 반환 */
    fun ensureDefaultProject(userId: Long): Project

    // ==================== ProjectMember ====================

    /** 멤버 추가 */
    fun addMember(projectId: Long, userId: Long, role: ProjectRole): ProjectMember

    /** 멤버 제거 */
    fun removeMember(projectId: Long, userId: Long): Boolean

    /** 멤버 역할 변경 */
    fun updateMemberRole(projectId: Long, userId: Long, role: ProjectRole): Boolean

    /** 멤버 조회 */
    fun findMember(projectId: Long, userId: Long): ProjectMember?

    /** 프로젝트 멤버 목록 */
    fun listMembers(projectId: Long): List<ProjectMember>

    /** 멤버 존재 여부 확인 */
    fun isMember(projectId: Long, userId: Long): Boolean

    // ==================== ApiKey ====================

    /** API 키 생성 → (API 키, ApiKeyRecord) 반환 */
    fun createApiKey(userId: Long, projectId: Long, label: String?, expiresAt: String?): Pair<String, ApiKeyRecord>

    /** API 키 해시로 조회 */
    fun findByApiKeyHash(apiKeyHash: String): ApiKeyRecord?

    /** 프로젝트의 API 키 목록 */
    fun listApiKeys(projectId: Long): List<ApiKeyRecord>

    /** API 키 폐기 */
    fun revokeApiKey(keyId: Long): Boolean

    // ==================== ProjectPolicy ====================

    /** 정책 조회 */
    fun getPolicy(projectId: Long): ProjectPolicy?

    /** 정책 생성/수정 (upsert) */
    fun upsertPolicy(policy: ProjectPolicy): Boolean

    // ==================== SystemSettings ====================

    /** 시스템 설정 전체 조회 */
    fun getSystemSettings(): SystemSettings

    /** 시스템 설정 수정 */
    fun upsertSystemSettings(settings: SystemSettings): Boolean

    /** 범용 설정 조회 (key-value) */
    fun getSettingValue(key: String): String? = null

    // ==================== SystemLLM ====================

    /** 시스템 LLM 설정 조회 */
    fun getSystemLlmConfig(): SystemLlmConfig?

    /** 시스템 LLM 설정 저장 (upsert) */
    fun upsertSystemLlmConfig(config: SystemLlmConfig): Boolean

    // ==================== UserLLM ====================

    /** 사용자 LLM 설정 조회 */
    fun getUserLlmConfig(userId: Long): UserLlmConfig?

    /** 사용자 LLM 설정 저장 (upsert) */
    fun upsertUserLlmConfig(config: UserLlmConfig): Boolean

    /** 사용자 LLM 설정 삭제 */
    fun deleteUserLlmConfig(userId: Long): Boolean

    // ==================== UserProviderKey ====================

    /** 사용자의 프로바이더 API 키 목록 */
    fun getUserProviderKeys(userId: Long): List<UserProviderKey>

    /** 특정 프로바이더의 API 키 조회 */
    fun getUserProviderKey(userId: Long, provider: String): UserProviderKey?

    /** API 키 저장 (upsert) */
    fun upsertUserProviderKey(key: UserProviderKey): Boolean

    /** API 키 삭제 */
    fun deleteUserProviderKey(userId: Long, provider: String): Boolean

    // ==================== UserMemory ====================

    /** 기억 조회 */
    fun getMemory(userId: Long, projectId: Long?): UserMemory?

    /** 기억 저장 (upsert) */
    fun upsertMemory(userId: Long, projectId: Long?, content: String): Boolean

    // ==================== ProjectMemory ====================

    /** 프로젝트 기억 저장 (insert) */
    fun saveProjectMemory(memory: ProjectMemory): ProjectMemory

    /** 프로젝트 기억 수정 */
    fun updateProjectMemory(id: Long, title: String? = null, content: String? = null,
                            keywords: String? = null): Boolean

    /** 프로젝트 기억 삭제 */
    fun deleteProjectMemory(id: Long): Boolean

    /** 프로젝트 기억 단건 조회 */
    fun getProjectMemory(id: Long): ProjectMemory?

    /** 프로젝트 기억 목록 */
    fun listProjectMemories(userId: Long, projectId: Long, activeOnly: Boolean = true): List<ProjectMemory>

    /** 프로젝트 기억 검색 */
    fun searchProjectMemories(userId: Long, projectId: Long, keyword: String): List<ProjectMemory>

    /** 프로젝트 기억 인덱스 */
    fun getProjectMemoryIndex(userId: Long, projectId: Long): List<ProjectMemory>

    // ==================== KnowledgeDocument ====================

    /** 문서 저장 (upsert) */
    fun saveKnowledgeDocument(doc: KnowledgeDocument): Boolean

    /** 단일 문서 조회 */
    fun getKnowledgeDocument(documentId: String): KnowledgeDocument?

    /** 문서 목록 (scope 필터, null=전체) */
    fun listKnowledgeDocuments(scope: String? = null): List<KnowledgeDocument>

    /** 문서 개수 */
    fun countKnowledgeDocuments(scope: String? = null): Int

    /** 문서 목록 메타 전용 */
    fun listKnowledgeDocumentsMetadata(scope: String? = null): List<KnowledgeDocument>

    /** 문서 수정 (title, note) */
    fun updateKnowledgeDocument(documentId: String, title: String? = null, note: String? = null): Boolean

    /** 문서 인덱스 필드 업데이트 */
    fun updateKnowledgeDocumentIndex(documentId: String, categoryId: String?, summary: String?, contentSize: Int?, tags: String?): Boolean

    /** 카테고리별 문서 목록 */
    fun listKnowledgeDocumentsByCategory(categoryId: String): List<KnowledgeDocument>

    /** 문서 검색 (기간 필터) */
    fun searchKnowledgeDocuments(keyword: String? = null, categoryId: String? = null,
                                 dateFrom: String? = null, dateTo: String? = null,
                                 scope: String? = null, limit: Int = 50): List<KnowledgeDocument>

    /** 문서 삭제 */
    fun deleteKnowledgeDocument(documentId: String): Boolean

    /** 전체 문서 삭제 */
    fun clearAllKnowledgeDocuments(): Int

    // ==================== SandboxMount ====================

    /** 마운트 목록 조회 */
    fun listMounts(userId: Long): List<SandboxMount>

    /** 마운트 생성 */
    fun createMount(userId: Long, sourcePath: String, label: String? = null): SandboxMount

    /** 마운트 삭제 */
    fun deleteMount(id: Long): Boolean

    /** 마운트 수정 */
    fun updateMount(id: Long, label: String? = null, sourcePath: String? = null,
                    isActive: Boolean? = null): Boolean

    // ==================== ProxyUsage ====================

    /** 프록시 사용 기록 */
    fun recordProxyUsage(userId: Long, model: String?, inputTokens: Int, outputTokens: Int,
                         cachedTokens: Int = 0, keySource: String = "PROXY"): Boolean {
        // Default body for stores that do not track proxy usage: nothing is stored and false is
        // returned. A false result therefore does not by itself mean the arguments were bad.
        // Overriding only this method is not enough, because the two getters below keep their zero
        // defaults and will not reflect what was recorded.
        return false
    }

    /** 오늘 프록시 사용량 */
    fun getProxyUsageToday(userId: Long): io.soltemex.platform.model.ProxyUsageSummary {
        // Unless overridden, today's usage is always ProxyUsageSummary(0, 0, 0), whatever
        // recordProxyUsage was given. A caller comparing this against a limit sees no usage at
        // all. An override should count the same records that recordProxyUsage keeps, so the two
        // stay in step.
        return io.soltemex.platform.model.ProxyUsageSummary(0, 0, 0)
    }

    /** 이번 달 프록시 사용량 */
    fun getProxyUsageMonth(userId: Long): io.soltemex.platform.model.ProxyUsageSummary {
        // Same zero default as the daily getter. Without overrides the monthly figure is never
        // below the daily one, and the two stay consistent only while both return zero. An
        // override of one getter should come with an override of the other; otherwise, for
        // example, a month of zero next to a day of 100 tokens would be reported.
        return io.soltemex.platform.model.ProxyUsageSummary(0, 0, 0)
    }

    // ==================== KnowledgeCategory ====================

    /** 카테고리 저장 (upsert) */
    fun saveKnowledgeCategory(category: io.soltemex.knowledge.KnowledgeCategory): Boolean

    /** 카테고리 조회 */
    fun getKnowledgeCategory(categoryId: String): io.soltemex.knowledge.KnowledgeCategory?

    /** 카테고리 목록 */
    fun listKnowledgeCategories(scope: String? = null): List<io.soltemex.knowledge.KnowledgeCategory>

    /** 카테고리 이름/요약 수정 */
    fun updateKnowledgeCategory(categoryId: String, name: String? = null, summary: String? = null): Boolean

    /** 카테고리 삭제 */
    fun deleteKnowledgeCategory(categoryId: String): Boolean

    /** 카테고리별 문서 개수 갱신 */
    fun refreshCategoryCounts(): Int
}
