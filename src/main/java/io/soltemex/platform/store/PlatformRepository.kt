package io.soltemex.platform.store

import io.soltemex.platform.model.ApiKeyRecord
import io.soltemex.platform.model.MemberRole
import io.soltemex.platform.model.Project
import io.soltemex.platform.model.ProjectMember
import io.soltemex.platform.model.ProjectMemory
import io.soltemex.platform.model.ProjectPolicy
import io.soltemex.platform.model.SandboxMount
import io.soltemex.platform.model.SystemLlmConfig
import io.soltemex.platform.model.SystemSettings
import io.soltemex.platform.model.UsageSummary
import io.soltemex.platform.model.User
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.platform.model.UserMemory
import io.soltemex.platform.model.UserProviderKey

/**
 * Platform Repository - Platform-level data access interface
 *
 * Manages Project, User, ApiKey entities.
 */
interface PlatformRepository {

    // ========== User ==========

    fun createUser(username: String, password: String, displayName: String, email: String? = null, avatarUrl: String? = null): User
    fun findUserById(userId: Long): User?
    fun findUserByName(username: String): User?
    fun updateUser(userId: Long, displayName: String? = null, email: String? = null, avatarUrl: String? = null, enabled: Boolean? = null, admin: Boolean? = null, emailVerified: Boolean? = null, timezone: String? = null, canCreateProject: Boolean? = null): Boolean
    /**
     * The parameter is named passwordHash, while createUser takes password.
     */
    fun updateUserPassword(userId: Long, passwordHash: String): Boolean
    fun listUsers(): List<User>

    // ========== Project ==========

    fun createProject(name: String, description: String?, ownerId: Long, slug: String): Project
    fun findProjectById(projectId: Long): Project?
    fun updateProject(projectId: Long, name: String? = null, description: String? = null, slug: String? = null): Boolean
    fun setProjectOwner(projectId: Long, ownerId: Long): Boolean
    fun listProjectsForUser(userId: Long): List<Project>
    /**
     * The user's default project, created when it does not exist yet; the return type is non-null,
     * unlike findProjectById.
     */
    fun requireProject(userId: Long): Project

    // ========== ProjectMember ==========

    fun addProjectMember(projectId: Long, userId: Long, role: MemberRole): ProjectMember
    fun removeProjectMember(projectId: Long, userId: Long): Boolean
    fun updateProjectMemberRole(projectId: Long, userId: Long, role: MemberRole): Boolean
    fun findProjectMember(projectId: Long, userId: Long): ProjectMember?
    fun listProjectMembers(projectId: Long): List<ProjectMember>
    fun isProjectMember(projectId: Long, userId: Long): Boolean

    // ========== Access Management (API Key) ==========

    fun createApiKey(userId: Long, projectId: Long, label: String?, scope: String?): Pair<String, ApiKeyRecord>
    fun findApiKey(key: String): ApiKeyRecord?
    fun listApiKeys(userId: Long): List<ApiKeyRecord>
    /**
     * Keyed by user only; this interface offers no way to revoke a single key.
     */
    fun revokeApiKeys(userId: Long): Boolean

    // ========== ProjectPolicy ==========

    fun getProjectPolicy(projectId: Long): ProjectPolicy?
    fun saveProjectPolicy(policy: ProjectPolicy): Boolean

    // ========== System Settings ==========

    fun getSystemSettings(): SystemSettings
    fun saveSystemSettings(settings: SystemSettings): Boolean

    // ========== Generic Setting (key-value) ==========

    /**
     * Get a single setting value by key.
     * @return value string, or null if not found (callers should use default)
     */
    fun getSystemSetting(key: String): String? = null

    // ========== System LLM Config ==========

    fun getSystemLlmConfig(): SystemLlmConfig?
    fun saveSystemLlmConfig(config: SystemLlmConfig): Boolean

    // ========== User LLM Config ==========

    fun getUserLlmConfig(userId: Long): UserLlmConfig?
    fun saveUserLlmConfig(config: UserLlmConfig): Boolean

    // ========== User (delete) ==========

    fun deleteUser(userId: Long): Boolean

    // ========== UserProviderKey ==========

    fun listUserProviderKeys(userId: Long): List<UserProviderKey>
    /**
     * Keyed by user and provider together and returning a single value, so callers see at most one
     * key per provider per user.
     */
    fun findUserProviderKey(userId: Long, provider: String): UserProviderKey?
    fun saveUserProviderKey(key: UserProviderKey): Boolean
    fun deleteUserProviderKey(userId: Long, provider: String): Boolean

    // ========== User Memory ==========

    fun findUserMemory(userId: Long, projectId: Long?): UserMemory?
    fun saveUserMemory(userId: Long, projectId: Long?, content: String): Boolean

    // ========== Project Memory ==========

    fun saveProjectMemory(memory: ProjectMemory): ProjectMemory
    /**
     * All fields default to null, so this signature cannot tell "set to null" from "not supplied";
     * the same holds for updateMount and updateKnowledgeCategory.
     */
    fun updateProjectMemory(memoryId: Long, title: String? = null, content: String? = null, summary: String? = null): Boolean
    fun deleteProjectMemory(memoryId: Long): Boolean
    /**
     * Looks up by memoryId alone; unlike the list and search calls, no project or user is passed,
     * so any scoping must come from the caller.
     */
    fun findProjectMemory(memoryId: Long): ProjectMemory?
    fun listProjectMemories(projectId: Long, userId: Long, includeArchived: Boolean = true): List<ProjectMemory>
    fun searchProjectMemories(projectId: Long, userId: Long, query: String): List<ProjectMemory>
    fun listRecentProjectMemories(projectId: Long, userId: Long): List<ProjectMemory>

    // ========== Knowledge Document (Global) ==========

    /** Save a global knowledge document */
    fun saveKnowledgeDocument(document: io.soltemex.knowledge.KnowledgeDocument): Boolean

    /** Find a knowledge document by ID */
    fun findKnowledgeDocument(id: String): io.soltemex.knowledge.KnowledgeDocument?

    /** List all global knowledge documents, optionally filtered by category */
    fun listKnowledgeDocuments(categoryId: String? = null): List<io.soltemex.knowledge.KnowledgeDocument>

    /** Count global knowledge documents, optionally filtered by category */
    fun countKnowledgeDocuments(categoryId: String? = null): Int

    /** List global knowledge documents with metadata only */
    fun listKnowledgeDocumentsMetadata(categoryId: String? = null): List<io.soltemex.knowledge.KnowledgeDocument>

    /** Update knowledge document title and/or content */
    fun updateKnowledgeDocument(id: String, title: String? = null, content: String? = null): Boolean

    /** Update only indexing fields of a knowledge document */
    fun updateKnowledgeDocumentIndex(
        id: String,
        indexStatus: String?,
        indexError: String?,
        chunkCount: Int?,
        indexedAt: String?
    ): Boolean

    /** List documents in a knowledge category */
    fun listKnowledgeDocumentsByCategory(categoryId: String): List<io.soltemex.knowledge.KnowledgeDocument>

    /** Search knowledge documents by filters */
    fun searchKnowledgeDocuments(
        categoryId: String? = null,
        title: String? = null,
        content: String? = null,
        author: String? = null,
        tag: String? = null,
        limit: Int = 50
    ): List<io.soltemex.knowledge.KnowledgeDocument>

    /** Delete a knowledge document by ID */
    fun deleteKnowledgeDocument(id: String): Boolean

    /** Count all knowledge documents */
    fun countAllKnowledgeDocuments(): Int

    // ========== SandboxMount (per-user) ==========

    fun listSandboxMounts(userId: Long): List<SandboxMount>
    /**
     * Only alias is required here; hostPath is optional, and readOnly is not taken at creation but
     * can be set later through updateMount.
     */
    fun createMount(userId: Long, alias: String, hostPath: String? = null): SandboxMount
    fun deleteSandboxMount(mountId: Long): Boolean
    fun updateMount(mountId: Long, alias: String? = null, hostPath: String? = null, readOnly: Boolean? = null): Boolean

    // ========== Usage Tracking ==========

    fun recordProxyUsage(userId: Long, model: String?, inputTokens: Int, outputTokens: Int, requestCount: Int = 0, source: String = "PROXY"): Boolean = false
    /**
     * Like recordProxyUsage returning false, these defaults let a store that does not override
     * them report zero counts instead of failing, so zeros may mean untracked rather than unused.
     */
    fun getUserUsage(userId: Long): UsageSummary = UsageSummary(0, 0, 0)
    fun getProjectUsage(projectId: Long): UsageSummary = UsageSummary(0, 0, 0)

    // ========== Knowledge Category ==========

    fun saveKnowledgeCategory(category: io.soltemex.knowledge.KnowledgeCategory): Boolean
    fun findKnowledgeCategory(id: String): io.soltemex.knowledge.KnowledgeCategory?
    fun listKnowledgeCategories(parentId: String? = null): List<io.soltemex.knowledge.KnowledgeCategory>
    fun updateKnowledgeCategory(id: String, name: String? = null, description: String? = null): Boolean
    fun deleteKnowledgeCategory(id: String): Boolean

    // ========== Admin / Stats ==========
    fun countUsers(): Int
}
