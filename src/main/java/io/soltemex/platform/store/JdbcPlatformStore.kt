package io.soltemex.platform.store

import io.soltemex.execution.impl.DbConnectionProvider
import io.soltemex.knowledge.KnowledgeCategory
import io.soltemex.knowledge.KnowledgeDocument
import io.soltemex.platform.model.ApiKeyRecord
import io.soltemex.platform.model.MemberRole
import io.soltemex.platform.model.MemoryType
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
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.security.SecureRandom
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Statement
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

// ============================================================
// JdbcPlatformStore — 멀티테넌시 플랫폼 데이터 (JDBC, MySQL 방언)
// ============================================================
//
// 테이블 (생성 시 CREATE TABLE IF NOT EXISTS):
//   platform_users, projects, project_members, api_keys, project_policies,
//   system_settings, user_llm_configs, user_provider_keys, user_memories,
//   project_memories, knowledge_documents, knowledge_categories,
//   sandbox_mounts, proxy_usage
//
// 정책·LLM 설정처럼 통째로 읽고 쓰는 값은 JSON 한 칸에 둔다.
// B 쪽 호출부(PlatformRepository)는 같은 저장소를 [repository] 로 본다.
// ============================================================

class JdbcPlatformStore(private val db: DbConnectionProvider) : PlatformStore {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val random = SecureRandom()

    init {
        createTables()
    }

    private fun createTables() = withConn { conn ->
        conn.createStatement().use { st ->
            st.execute("""CREATE TABLE IF NOT EXISTS platform_users (
                user_id BIGINT AUTO_INCREMENT PRIMARY KEY,
                username VARCHAR(255) NOT NULL UNIQUE,
                email VARCHAR(255) NOT NULL,
                display_name VARCHAR(255) NOT NULL,
                password_hash VARCHAR(255) NOT NULL,
                alias VARCHAR(255) NULL,
                avatar_emoji VARCHAR(32) NULL,
                is_active BOOLEAN NOT NULL DEFAULT TRUE,
                is_admin BOOLEAN NOT NULL DEFAULT FALSE,
                can_create_project BOOLEAN NOT NULL DEFAULT FALSE,
                created_at VARCHAR(40) NOT NULL,
                updated_at VARCHAR(40) NULL
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS projects (
                project_id BIGINT AUTO_INCREMENT PRIMARY KEY,
                name VARCHAR(255) NOT NULL,
                description TEXT NULL,
                owner_user_id BIGINT NOT NULL,
                default_model VARCHAR(255) NOT NULL DEFAULT '',
                is_default BOOLEAN NOT NULL DEFAULT FALSE,
                slug VARCHAR(255) NOT NULL DEFAULT '',
                created_at VARCHAR(40) NOT NULL,
                updated_at VARCHAR(40) NULL
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS project_members (
                project_id BIGINT NOT NULL,
                user_id BIGINT NOT NULL,
                role VARCHAR(16) NOT NULL,
                created_at VARCHAR(40) NOT NULL,
                PRIMARY KEY (project_id, user_id)
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS api_keys (
                key_id BIGINT AUTO_INCREMENT PRIMARY KEY,
                user_id BIGINT NOT NULL,
                project_id BIGINT NOT NULL,
                api_key_hash VARCHAR(64) NOT NULL UNIQUE,
                api_key_prefix VARCHAR(16) NOT NULL,
                label VARCHAR(255) NULL,
                expires_at VARCHAR(40) NULL,
                created_at VARCHAR(40) NOT NULL
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS project_policies (
                project_id BIGINT PRIMARY KEY,
                policy_json MEDIUMTEXT NOT NULL
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS system_settings (
                setting_key VARCHAR(128) PRIMARY KEY,
                setting_value MEDIUMTEXT NOT NULL
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS user_llm_configs (
                user_id BIGINT PRIMARY KEY,
                config_json MEDIUMTEXT NOT NULL
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS user_provider_keys (
                user_id BIGINT NOT NULL,
                provider VARCHAR(64) NOT NULL,
                api_key_enc TEXT NULL,
                base_url VARCHAR(512) NULL,
                governor_model VARCHAR(255) NULL,
                created_at VARCHAR(40) NULL,
                PRIMARY KEY (user_id, provider)
            )""")
            // project_id 0 = 프로젝트와 무관한 사용자 기억.
            st.execute("""CREATE TABLE IF NOT EXISTS user_memories (
                user_id BIGINT NOT NULL,
                project_id BIGINT NOT NULL,
                content MEDIUMTEXT NOT NULL,
                updated_at VARCHAR(40) NOT NULL,
                PRIMARY KEY (user_id, project_id)
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS project_memories (
                id BIGINT AUTO_INCREMENT PRIMARY KEY,
                user_id BIGINT NOT NULL,
                project_id BIGINT NOT NULL,
                memory_type VARCHAR(32) NOT NULL,
                title VARCHAR(500) NOT NULL,
                content MEDIUMTEXT NOT NULL,
                keywords TEXT NOT NULL,
                created_at BIGINT NOT NULL,
                updated_at BIGINT NOT NULL,
                is_active BOOLEAN NOT NULL DEFAULT TRUE
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS knowledge_documents (
                document_id VARCHAR(128) PRIMARY KEY,
                scope VARCHAR(128) NOT NULL,
                title VARCHAR(500) NOT NULL,
                note TEXT NULL,
                file_path VARCHAR(1024) NULL,
                content MEDIUMTEXT NULL,
                content_hash VARCHAR(128) NOT NULL,
                chunk_count INT NOT NULL DEFAULT 0,
                category_id VARCHAR(128) NULL,
                summary TEXT NULL,
                content_size INT NOT NULL DEFAULT 0,
                tags TEXT NULL,
                published_at VARCHAR(40) NULL,
                created_at VARCHAR(40) NOT NULL,
                updated_at VARCHAR(40) NOT NULL
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS knowledge_categories (
                category_id VARCHAR(128) PRIMARY KEY,
                scope VARCHAR(128) NULL,
                name VARCHAR(255) NOT NULL,
                summary TEXT NOT NULL,
                doc_count INT NOT NULL DEFAULT 0,
                total_size BIGINT NOT NULL DEFAULT 0,
                created_at VARCHAR(40) NOT NULL,
                updated_at VARCHAR(40) NOT NULL
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS sandbox_mounts (
                id BIGINT AUTO_INCREMENT PRIMARY KEY,
                user_id BIGINT NOT NULL,
                source_path VARCHAR(1024) NOT NULL,
                label VARCHAR(255) NULL,
                is_active BOOLEAN NOT NULL DEFAULT TRUE,
                read_only BOOLEAN NOT NULL DEFAULT FALSE,
                created_at VARCHAR(40) NOT NULL
            )""")
            st.execute("""CREATE TABLE IF NOT EXISTS proxy_usage (
                id BIGINT AUTO_INCREMENT PRIMARY KEY,
                user_id BIGINT NOT NULL,
                model VARCHAR(255) NULL,
                input_tokens INT NOT NULL,
                output_tokens INT NOT NULL,
                cached_tokens INT NOT NULL DEFAULT 0,
                key_source VARCHAR(32) NOT NULL,
                created_at BIGINT NOT NULL
            )""")
        }
    }

    // ==================== JDBC helpers ====================

    private fun <T> withConn(block: (Connection) -> T): T {
        val conn = db.getConnection(null)
        try {
            return block(conn)
        } finally {
            db.releaseConnection(conn)
        }
    }

    /** Binds each value by its Kotlin type; null is bound as SQL NULL. */
    private fun PreparedStatement.bind(args: Array<out Any?>) = args.forEachIndexed { i, v ->
        when (v) {
            null -> setObject(i + 1, null)
            is Boolean -> setBoolean(i + 1, v)
            is Int -> setInt(i + 1, v)
            is Long -> setLong(i + 1, v)
            else -> setString(i + 1, v.toString())
        }
    }

    private fun <T> query(sql: String, vararg args: Any?, map: (ResultSet) -> T): List<T> = withConn { conn ->
        conn.prepareStatement(sql).use { ps ->
            ps.bind(args)
            ps.executeQuery().use { rs -> buildList { while (rs.next()) add(map(rs)) } }
        }
    }

    private fun update(sql: String, vararg args: Any?): Int = withConn { conn ->
        conn.prepareStatement(sql).use { ps -> ps.bind(args); ps.executeUpdate() }
    }

    /** Runs an INSERT and returns the generated key. */
    private fun insert(sql: String, vararg args: Any?): Long = withConn { conn ->
        conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS).use { ps ->
            ps.bind(args)
            ps.executeUpdate()
            ps.generatedKeys.use { rs -> rs.next(); rs.getLong(1) }
        }
    }

    /** UPDATE of the non-null columns only; false when nothing was given or no row matched. */
    private fun updateSome(table: String, keyColumn: String, key: Any, vararg cols: Pair<String, Any?>): Boolean {
        val set = cols.filter { it.second != null }
        if (set.isEmpty()) return false
        val sql = "UPDATE $table SET ${set.joinToString(", ") { "${it.first} = ?" }} WHERE $keyColumn = ?"
        return update(sql, *set.map { it.second }.toTypedArray(), key) > 0
    }

    private fun now(): String = Instant.now().toString()

    // ==================== User ====================

    private fun mapUser(rs: ResultSet) = User(
        userId = rs.getLong("user_id"), email = rs.getString("email"),
        displayName = rs.getString("display_name"), passwordHash = rs.getString("password_hash"),
        alias = rs.getString("alias"), avatarEmoji = rs.getString("avatar_emoji"),
        isActive = rs.getBoolean("is_active"), isAdmin = rs.getBoolean("is_admin"),
        canCreateProject = rs.getBoolean("can_create_project"),
        createdAt = rs.getString("created_at"), updatedAt = rs.getString("updated_at")
    )

    /** username 은 로그인 이름; A 쪽 사용자는 이메일을 그대로 username 으로 쓴다. */
    private fun insertUser(username: String, email: String, displayName: String, passwordHash: String,
                           alias: String?, avatarEmoji: String?): User {
        val id = insert(
            "INSERT INTO platform_users (username, email, display_name, password_hash, alias, avatar_emoji, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            username, email, displayName, passwordHash, alias, avatarEmoji, now()
        )
        return findUserById(id)!!
    }

    override fun createUser(email: String, displayName: String, passwordHash: String,
                            alias: String?, avatarEmoji: String?): User =
        insertUser(email, email, displayName, passwordHash, alias, avatarEmoji)

    override fun findUserById(userId: Long): User? =
        query("SELECT * FROM platform_users WHERE user_id = ?", userId, map = ::mapUser).firstOrNull()

    override fun findUserByEmail(email: String): User? =
        query("SELECT * FROM platform_users WHERE email = ? ORDER BY user_id", email, map = ::mapUser).firstOrNull()

    fun findUserByName(username: String): User? =
        query("SELECT * FROM platform_users WHERE username = ?", username, map = ::mapUser).firstOrNull()

    override fun updateUser(userId: Long, displayName: String?, alias: String?, avatarEmoji: String?,
                            isActive: Boolean?, isAdmin: Boolean?, canCreateProject: Boolean?,
                            email: String?): Boolean =
        updateSome("platform_users", "user_id", userId,
            "display_name" to displayName, "alias" to alias, "avatar_emoji" to avatarEmoji,
            "is_active" to isActive, "is_admin" to isAdmin, "can_create_project" to canCreateProject,
            "email" to email, "updated_at" to now())

    override fun updatePasswordHash(userId: Long, newPasswordHash: String): Boolean =
        update("UPDATE platform_users SET password_hash = ?, updated_at = ? WHERE user_id = ?", newPasswordHash, now(), userId) > 0

    override fun listUsers(): List<User> = query("SELECT * FROM platform_users ORDER BY user_id", map = ::mapUser)

    fun deleteUser(userId: Long): Boolean = update("DELETE FROM platform_users WHERE user_id = ?", userId) > 0

    fun countUsers(): Int = query("SELECT COUNT(*) FROM platform_users") { it.getInt(1) }.first()

    // ==================== Project ====================

    private fun mapProject(rs: ResultSet) = Project(
        projectId = rs.getLong("project_id"), name = rs.getString("name"),
        description = rs.getString("description"), ownerUserId = rs.getLong("owner_user_id"),
        defaultModel = rs.getString("default_model"), isDefault = rs.getBoolean("is_default"),
        slug = rs.getString("slug"), createdAt = rs.getString("created_at"), updatedAt = rs.getString("updated_at")
    )

    private fun insertProject(name: String, description: String?, ownerUserId: Long, defaultModel: String,
                              isDefault: Boolean, slug: String): Project {
        val id = insert(
            "INSERT INTO projects (name, description, owner_user_id, default_model, is_default, slug, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            name, description, ownerUserId, defaultModel, isDefault, slug, now()
        )
        return findProjectById(id)!!
    }

    override fun createProject(name: String, description: String?, ownerUserId: Long, defaultModel: String): Project =
        insertProject(name, description, ownerUserId, defaultModel, false, "")

    fun createProjectWithSlug(name: String, description: String?, ownerId: Long, slug: String): Project =
        insertProject(name, description, ownerId, "", false, slug)

    override fun findProjectById(projectId: Long): Project? =
        query("SELECT * FROM projects WHERE project_id = ?", projectId, map = ::mapProject).firstOrNull()

    override fun updateProject(projectId: Long, name: String?, description: String?, defaultModel: String?): Boolean =
        updateSome("projects", "project_id", projectId,
            "name" to name, "description" to description, "default_model" to defaultModel, "updated_at" to now())

    fun updateProjectSlug(projectId: Long, name: String?, description: String?, slug: String?): Boolean =
        updateSome("projects", "project_id", projectId,
            "name" to name, "description" to description, "slug" to slug, "updated_at" to now())

    fun setProjectOwner(projectId: Long, ownerId: Long): Boolean =
        update("UPDATE projects SET owner_user_id = ?, updated_at = ? WHERE project_id = ?", ownerId, now(), projectId) > 0

    /** Only the owner can delete; members and policy go with the project. */
    override fun deleteProject(projectId: Long, requestUserId: Long): Boolean {
        if (update("DELETE FROM projects WHERE project_id = ? AND owner_user_id = ?", projectId, requestUserId) == 0) return false
        update("DELETE FROM project_members WHERE project_id = ?", projectId)
        update("DELETE FROM project_policies WHERE project_id = ?", projectId)
        return true
    }

    override fun listProjectsForUser(userId: Long): List<Project> = query(
        """SELECT * FROM projects WHERE owner_user_id = ?
           OR project_id IN (SELECT project_id FROM project_members WHERE user_id = ?) ORDER BY project_id""",
        userId, userId, map = ::mapProject
    )

    @Synchronized
    override fun ensureDefaultProject(userId: Long): Project =
        query("SELECT * FROM projects WHERE owner_user_id = ? AND is_default = TRUE ORDER BY project_id", userId, map = ::mapProject)
            .firstOrNull() ?: insertProject("Default", null, userId, "", true, "default-$userId")

    // ==================== ProjectMember ====================

    private fun mapMember(rs: ResultSet) = ProjectMember(
        rs.getLong("project_id"), rs.getLong("user_id"), ProjectRole.valueOf(rs.getString("role")), rs.getString("created_at")
    )

    override fun addMember(projectId: Long, userId: Long, role: ProjectRole): ProjectMember {
        update("DELETE FROM project_members WHERE project_id = ? AND user_id = ?", projectId, userId)
        val member = ProjectMember(projectId, userId, role, now())
        update("INSERT INTO project_members (project_id, user_id, role, created_at) VALUES (?, ?, ?, ?)",
            projectId, userId, role.name, member.createdAt)
        return member
    }

    override fun removeMember(projectId: Long, userId: Long): Boolean =
        update("DELETE FROM project_members WHERE project_id = ? AND user_id = ?", projectId, userId) > 0

    override fun updateMemberRole(projectId: Long, userId: Long, role: ProjectRole): Boolean =
        update("UPDATE project_members SET role = ? WHERE project_id = ? AND user_id = ?", role.name, projectId, userId) > 0

    override fun findMember(projectId: Long, userId: Long): ProjectMember? =
        query("SELECT * FROM project_members WHERE project_id = ? AND user_id = ?", projectId, userId, map = ::mapMember).firstOrNull()

    override fun listMembers(projectId: Long): List<ProjectMember> =
        query("SELECT * FROM project_members WHERE project_id = ? ORDER BY created_at", projectId, map = ::mapMember)

    override fun isMember(projectId: Long, userId: Long): Boolean = findMember(projectId, userId) != null

    // ==================== ApiKey ====================

    private fun mapApiKey(rs: ResultSet) = ApiKeyRecord(
        rs.getLong("key_id"), rs.getLong("user_id"), rs.getLong("project_id"), rs.getString("api_key_hash"),
        rs.getString("api_key_prefix"), rs.getString("label"), rs.getString("expires_at"), rs.getString("created_at")
    )

    /** SHA-256 hex of a raw API key; only this hash is stored. */
    fun hashApiKey(rawKey: String): String =
        MessageDigest.getInstance("SHA-256").digest(rawKey.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    override fun createApiKey(userId: Long, projectId: Long, label: String?, expiresAt: String?): Pair<String, ApiKeyRecord> {
        val raw = "stx_" + ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val record = ApiKeyRecord(0, userId, projectId, hashApiKey(raw), raw.take(12), label, expiresAt, now())
        val id = insert(
            "INSERT INTO api_keys (user_id, project_id, api_key_hash, api_key_prefix, label, expires_at, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            userId, projectId, record.apiKeyHash, record.apiKeyPrefix, label, expiresAt, record.createdAt
        )
        return raw to record.copy(keyId = id)
    }

    override fun findByApiKeyHash(apiKeyHash: String): ApiKeyRecord? =
        query("SELECT * FROM api_keys WHERE api_key_hash = ?", apiKeyHash, map = ::mapApiKey).firstOrNull()

    override fun listApiKeys(projectId: Long): List<ApiKeyRecord> =
        query("SELECT * FROM api_keys WHERE project_id = ? ORDER BY key_id", projectId, map = ::mapApiKey)

    fun listApiKeysOfUser(userId: Long): List<ApiKeyRecord> =
        query("SELECT * FROM api_keys WHERE user_id = ? ORDER BY key_id", userId, map = ::mapApiKey)

    override fun revokeApiKey(keyId: Long): Boolean = update("DELETE FROM api_keys WHERE key_id = ?", keyId) > 0

    fun revokeApiKeysOfUser(userId: Long): Boolean = update("DELETE FROM api_keys WHERE user_id = ?", userId) > 0

    // ==================== ProjectPolicy ====================

    override fun getPolicy(projectId: Long): ProjectPolicy? =
        query("SELECT policy_json FROM project_policies WHERE project_id = ?", projectId) {
            json.decodeFromString(ProjectPolicy.serializer(), it.getString(1))
        }.firstOrNull()

    override fun upsertPolicy(policy: ProjectPolicy): Boolean {
        val stored = policy.copy(updatedAt = now())
        update("DELETE FROM project_policies WHERE project_id = ?", policy.projectId)
        return update("INSERT INTO project_policies (project_id, policy_json) VALUES (?, ?)",
            policy.projectId, json.encodeToString(ProjectPolicy.serializer(), stored)) > 0
    }

    // ==================== SystemSettings / SystemLLM ====================

    private fun putSetting(key: String, value: String): Boolean {
        update("DELETE FROM system_settings WHERE setting_key = ?", key)
        return update("INSERT INTO system_settings (setting_key, setting_value) VALUES (?, ?)", key, value) > 0
    }

    override fun getSettingValue(key: String): String? =
        query("SELECT setting_value FROM system_settings WHERE setting_key = ?", key) { it.getString(1) }.firstOrNull()

    override fun getSystemSettings(): SystemSettings =
        SystemSettings(getSettingValue(KEY_PROJECT_CREATION_MODE) ?: SystemSettings.MODE_ALL)

    override fun upsertSystemSettings(settings: SystemSettings): Boolean =
        putSetting(KEY_PROJECT_CREATION_MODE, settings.projectCreationMode)

    override fun getSystemLlmConfig(): SystemLlmConfig? =
        getSettingValue(KEY_SYSTEM_LLM)?.let { json.decodeFromString(SystemLlmConfig.serializer(), it) }

    override fun upsertSystemLlmConfig(config: SystemLlmConfig): Boolean =
        putSetting(KEY_SYSTEM_LLM, json.encodeToString(SystemLlmConfig.serializer(), config.copy(updatedAt = now())))

    // ==================== UserLLM ====================

    override fun getUserLlmConfig(userId: Long): UserLlmConfig? =
        query("SELECT config_json FROM user_llm_configs WHERE user_id = ?", userId) {
            json.decodeFromString(UserLlmConfig.serializer(), it.getString(1))
        }.firstOrNull()

    override fun upsertUserLlmConfig(config: UserLlmConfig): Boolean {
        update("DELETE FROM user_llm_configs WHERE user_id = ?", config.userId)
        return update("INSERT INTO user_llm_configs (user_id, config_json) VALUES (?, ?)", config.userId,
            json.encodeToString(UserLlmConfig.serializer(), config.copy(updatedAt = now()))) > 0
    }

    override fun deleteUserLlmConfig(userId: Long): Boolean =
        update("DELETE FROM user_llm_configs WHERE user_id = ?", userId) > 0

    // ==================== UserProviderKey ====================

    private fun mapProviderKey(rs: ResultSet) = UserProviderKey(
        rs.getLong("user_id"), rs.getString("provider"), rs.getString("api_key_enc"),
        rs.getString("base_url"), rs.getString("governor_model"), rs.getString("created_at")
    )

    override fun getUserProviderKeys(userId: Long): List<UserProviderKey> =
        query("SELECT * FROM user_provider_keys WHERE user_id = ? ORDER BY provider", userId, map = ::mapProviderKey)

    override fun getUserProviderKey(userId: Long, provider: String): UserProviderKey? =
        query("SELECT * FROM user_provider_keys WHERE user_id = ? AND provider = ?", userId, provider, map = ::mapProviderKey).firstOrNull()

    override fun upsertUserProviderKey(key: UserProviderKey): Boolean {
        deleteUserProviderKey(key.userId, key.provider)
        return update(
            "INSERT INTO user_provider_keys (user_id, provider, api_key_enc, base_url, governor_model, created_at) VALUES (?, ?, ?, ?, ?, ?)",
            key.userId, key.provider, key.apiKeyEnc, key.baseUrl, key.governorModel, key.createdAt ?: now()
        ) > 0
    }

    override fun deleteUserProviderKey(userId: Long, provider: String): Boolean =
        update("DELETE FROM user_provider_keys WHERE user_id = ? AND provider = ?", userId, provider) > 0

    // ==================== UserMemory ====================

    override fun getMemory(userId: Long, projectId: Long?): UserMemory? =
        query("SELECT * FROM user_memories WHERE user_id = ? AND project_id = ?", userId, projectId ?: 0L) {
            UserMemory(userId, projectId, it.getString("content"), it.getString("updated_at"))
        }.firstOrNull()

    override fun upsertMemory(userId: Long, projectId: Long?, content: String): Boolean {
        update("DELETE FROM user_memories WHERE user_id = ? AND project_id = ?", userId, projectId ?: 0L)
        return update("INSERT INTO user_memories (user_id, project_id, content, updated_at) VALUES (?, ?, ?, ?)",
            userId, projectId ?: 0L, content, now()) > 0
    }

    // ==================== ProjectMemory ====================

    private fun mapProjectMemory(rs: ResultSet) = ProjectMemory(
        id = rs.getLong("id"), userId = rs.getLong("user_id"), projectId = rs.getLong("project_id"),
        type = MemoryType.valueOf(rs.getString("memory_type")), title = rs.getString("title"),
        content = rs.getString("content"), keywords = rs.getString("keywords"),
        createdAt = rs.getLong("created_at"), updatedAt = rs.getLong("updated_at"), isActive = rs.getBoolean("is_active")
    )

    override fun saveProjectMemory(memory: ProjectMemory): ProjectMemory {
        val id = insert(
            "INSERT INTO project_memories (user_id, project_id, memory_type, title, content, keywords, created_at, updated_at, is_active) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            memory.userId, memory.projectId, memory.type.name, memory.title, memory.content, memory.keywords,
            memory.createdAt, memory.updatedAt, memory.isActive
        )
        return memory.copy(id = id)
    }

    override fun updateProjectMemory(id: Long, title: String?, content: String?, keywords: String?): Boolean =
        updateSome("project_memories", "id", id,
            "title" to title, "content" to content, "keywords" to keywords, "updated_at" to System.currentTimeMillis())

    override fun deleteProjectMemory(id: Long): Boolean = update("DELETE FROM project_memories WHERE id = ?", id) > 0

    override fun getProjectMemory(id: Long): ProjectMemory? =
        query("SELECT * FROM project_memories WHERE id = ?", id, map = ::mapProjectMemory).firstOrNull()

    override fun listProjectMemories(userId: Long, projectId: Long, activeOnly: Boolean): List<ProjectMemory> = query(
        "SELECT * FROM project_memories WHERE user_id = ? AND project_id = ?" +
            (if (activeOnly) " AND is_active = TRUE" else "") + " ORDER BY updated_at DESC",
        userId, projectId, map = ::mapProjectMemory
    )

    override fun searchProjectMemories(userId: Long, projectId: Long, keyword: String): List<ProjectMemory> = query(
        """SELECT * FROM project_memories WHERE user_id = ? AND project_id = ? AND is_active = TRUE
           AND (title LIKE ? OR content LIKE ? OR keywords LIKE ?) ORDER BY updated_at DESC""",
        userId, projectId, "%$keyword%", "%$keyword%", "%$keyword%", map = ::mapProjectMemory
    )

    /** Active memories, newest first (the index the governor shows). */
    override fun getProjectMemoryIndex(userId: Long, projectId: Long): List<ProjectMemory> =
        listProjectMemories(userId, projectId, activeOnly = true)

    // ==================== KnowledgeDocument ====================

    private fun mapDocument(rs: ResultSet, withContent: Boolean = true) = KnowledgeDocument(
        documentId = rs.getString("document_id"), scope = rs.getString("scope"), title = rs.getString("title"),
        note = rs.getString("note"), filePath = rs.getString("file_path"),
        content = if (withContent) rs.getString("content") else null, contentHash = rs.getString("content_hash"),
        chunkCount = rs.getInt("chunk_count"), categoryId = rs.getString("category_id"), summary = rs.getString("summary"),
        contentSize = rs.getInt("content_size"), tags = rs.getString("tags"), publishedAt = rs.getString("published_at"),
        createdAt = rs.getString("created_at"), updatedAt = rs.getString("updated_at")
    )

    private val docMeta = "document_id, scope, title, note, file_path, content_hash, chunk_count, category_id, " +
        "summary, content_size, tags, published_at, created_at, updated_at"

    override fun saveKnowledgeDocument(doc: KnowledgeDocument): Boolean {
        update("DELETE FROM knowledge_documents WHERE document_id = ?", doc.documentId)
        return update(
            "INSERT INTO knowledge_documents ($docMeta, content) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            doc.documentId, doc.scope, doc.title, doc.note, doc.filePath, doc.contentHash, doc.chunkCount, doc.categoryId,
            doc.summary, doc.contentSize, doc.tags, doc.publishedAt, doc.createdAt, doc.updatedAt, doc.content
        ) > 0
    }

    override fun getKnowledgeDocument(documentId: String): KnowledgeDocument? =
        query("SELECT * FROM knowledge_documents WHERE document_id = ?", documentId) { mapDocument(it) }.firstOrNull()

    override fun listKnowledgeDocuments(scope: String?): List<KnowledgeDocument> =
        if (scope == null) query("SELECT * FROM knowledge_documents ORDER BY created_at DESC") { mapDocument(it) }
        else query("SELECT * FROM knowledge_documents WHERE scope = ? ORDER BY created_at DESC", scope) { mapDocument(it) }

    override fun countKnowledgeDocuments(scope: String?): Int =
        if (scope == null) query("SELECT COUNT(*) FROM knowledge_documents") { it.getInt(1) }.first()
        else query("SELECT COUNT(*) FROM knowledge_documents WHERE scope = ?", scope) { it.getInt(1) }.first()

    override fun listKnowledgeDocumentsMetadata(scope: String?): List<KnowledgeDocument> =
        if (scope == null) query("SELECT $docMeta FROM knowledge_documents ORDER BY created_at DESC") { mapDocument(it, false) }
        else query("SELECT $docMeta FROM knowledge_documents WHERE scope = ? ORDER BY created_at DESC", scope) { mapDocument(it, false) }

    override fun updateKnowledgeDocument(documentId: String, title: String?, note: String?): Boolean =
        updateSome("knowledge_documents", "document_id", documentId, "title" to title, "note" to note, "updated_at" to now())

    override fun updateKnowledgeDocumentIndex(documentId: String, categoryId: String?, summary: String?,
                                              contentSize: Int?, tags: String?): Boolean =
        update(
            "UPDATE knowledge_documents SET category_id = ?, summary = ?, content_size = COALESCE(?, content_size), tags = ?, updated_at = ? WHERE document_id = ?",
            categoryId, summary, contentSize, tags, now(), documentId
        ) > 0

    override fun listKnowledgeDocumentsByCategory(categoryId: String): List<KnowledgeDocument> =
        query("SELECT * FROM knowledge_documents WHERE category_id = ? ORDER BY created_at DESC", categoryId) { mapDocument(it) }

    /** Keyword matches title, summary, tags or content; the period applies to published_at, else created_at. */
    override fun searchKnowledgeDocuments(keyword: String?, categoryId: String?, dateFrom: String?, dateTo: String?,
                                          scope: String?, limit: Int): List<KnowledgeDocument> {
        val where = mutableListOf<String>()
        val args = mutableListOf<Any?>()
        if (!keyword.isNullOrBlank()) {
            where += "(title LIKE ? OR summary LIKE ? OR tags LIKE ? OR content LIKE ?)"
            repeat(4) { args += "%$keyword%" }
        }
        if (!categoryId.isNullOrBlank()) { where += "category_id = ?"; args += categoryId }
        if (!dateFrom.isNullOrBlank()) { where += "COALESCE(published_at, created_at) >= ?"; args += dateFrom }
        // A bare date as the upper bound includes that whole day.
        if (!dateTo.isNullOrBlank()) { where += "COALESCE(published_at, created_at) <= ?"; args += if (dateTo.length == 10) "${dateTo}T23:59:59.999Z" else dateTo }
        if (scope != null) { where += "scope = ?"; args += scope }
        args += limit.coerceAtLeast(1)
        val sql = "SELECT * FROM knowledge_documents" + (if (where.isEmpty()) "" else " WHERE " + where.joinToString(" AND ")) +
            " ORDER BY COALESCE(published_at, created_at) DESC LIMIT ?"
        return query(sql, *args.toTypedArray()) { mapDocument(it) }
    }

    override fun deleteKnowledgeDocument(documentId: String): Boolean =
        update("DELETE FROM knowledge_documents WHERE document_id = ?", documentId) > 0

    override fun clearAllKnowledgeDocuments(): Int = update("DELETE FROM knowledge_documents")

    // ==================== SandboxMount ====================

    private fun mapMount(rs: ResultSet) = SandboxMount(
        rs.getLong("id"), rs.getLong("user_id"), rs.getString("source_path"), rs.getString("label"),
        rs.getBoolean("is_active"), rs.getBoolean("read_only"), rs.getString("created_at")
    )

    override fun listMounts(userId: Long): List<SandboxMount> =
        query("SELECT * FROM sandbox_mounts WHERE user_id = ? ORDER BY id", userId, map = ::mapMount)

    override fun createMount(userId: Long, sourcePath: String, label: String?): SandboxMount {
        val mount = SandboxMount(userId = userId, sourcePath = sourcePath, label = label)
        val id = insert("INSERT INTO sandbox_mounts (user_id, source_path, label, is_active, read_only, created_at) VALUES (?, ?, ?, ?, ?, ?)",
            userId, sourcePath, label, mount.isActive, mount.readOnly, mount.createdAt)
        return mount.copy(id = id)
    }

    override fun deleteMount(id: Long): Boolean = update("DELETE FROM sandbox_mounts WHERE id = ?", id) > 0

    override fun updateMount(id: Long, label: String?, sourcePath: String?, isActive: Boolean?): Boolean =
        updateSome("sandbox_mounts", "id", id, "label" to label, "source_path" to sourcePath, "is_active" to isActive)

    fun setMountReadOnly(id: Long, label: String?, sourcePath: String?, readOnly: Boolean?): Boolean =
        updateSome("sandbox_mounts", "id", id, "label" to label, "source_path" to sourcePath, "read_only" to readOnly)

    // ==================== ProxyUsage ====================

    override fun recordProxyUsage(userId: Long, model: String?, inputTokens: Int, outputTokens: Int,
                                  cachedTokens: Int, keySource: String): Boolean =
        update("INSERT INTO proxy_usage (user_id, model, input_tokens, output_tokens, cached_tokens, key_source, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            userId, model, inputTokens, outputTokens, cachedTokens, keySource, System.currentTimeMillis()) > 0

    /** Usage of one user since [sinceMs] (epoch ms). */
    fun proxyUsageSince(userId: Long, sinceMs: Long): ProxyUsageSummary =
        query("SELECT COUNT(*), COALESCE(SUM(input_tokens), 0), COALESCE(SUM(output_tokens), 0) FROM proxy_usage WHERE user_id = ? AND created_at >= ?",
            userId, sinceMs) { ProxyUsageSummary(it.getInt(1), it.getLong(2), it.getLong(3)) }.first()

    override fun getProxyUsageToday(userId: Long): ProxyUsageSummary =
        proxyUsageSince(userId, LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())

    override fun getProxyUsageMonth(userId: Long): ProxyUsageSummary =
        proxyUsageSince(userId, LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())

    // ==================== KnowledgeCategory ====================

    private fun mapCategory(rs: ResultSet) = KnowledgeCategory(
        categoryId = rs.getString("category_id"), scope = rs.getString("scope"), name = rs.getString("name"),
        summary = rs.getString("summary"), docCount = rs.getInt("doc_count"), totalSize = rs.getLong("total_size"),
        createdAt = rs.getString("created_at"), updatedAt = rs.getString("updated_at")
    )

    override fun saveKnowledgeCategory(category: KnowledgeCategory): Boolean {
        update("DELETE FROM knowledge_categories WHERE category_id = ?", category.categoryId)
        return update(
            "INSERT INTO knowledge_categories (category_id, scope, name, summary, doc_count, total_size, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            category.categoryId, category.scope, category.name, category.summary, category.docCount,
            category.totalSize, category.createdAt, category.updatedAt
        ) > 0
    }

    override fun getKnowledgeCategory(categoryId: String): KnowledgeCategory? =
        query("SELECT * FROM knowledge_categories WHERE category_id = ?", categoryId, map = ::mapCategory).firstOrNull()

    override fun listKnowledgeCategories(scope: String?): List<KnowledgeCategory> =
        if (scope == null) query("SELECT * FROM knowledge_categories ORDER BY name", map = ::mapCategory)
        else query("SELECT * FROM knowledge_categories WHERE scope = ? ORDER BY name", scope, map = ::mapCategory)

    override fun updateKnowledgeCategory(categoryId: String, name: String?, summary: String?): Boolean =
        updateSome("knowledge_categories", "category_id", categoryId, "name" to name, "summary" to summary, "updated_at" to now())

    override fun deleteKnowledgeCategory(categoryId: String): Boolean =
        update("DELETE FROM knowledge_categories WHERE category_id = ?", categoryId) > 0

    override fun refreshCategoryCounts(): Int = update(
        """UPDATE knowledge_categories SET
           doc_count = (SELECT COUNT(*) FROM knowledge_documents d WHERE d.category_id = knowledge_categories.category_id),
           total_size = (SELECT COALESCE(SUM(d.content_size), 0) FROM knowledge_documents d WHERE d.category_id = knowledge_categories.category_id)"""
    )

    // ==================== B-side names ====================

    /** The same store under the [PlatformRepository] names. */
    val repository: PlatformRepository = object : PlatformRepository {
        private val s = this@JdbcPlatformStore

        /** The password argument is stored as given: callers pass a BCrypt hash. */
        override fun createUser(username: String, password: String, displayName: String, email: String?, avatarUrl: String?) =
            s.insertUser(username, email ?: username, displayName, password, null, null)
        override fun findUserById(userId: Long) = s.findUserById(userId)
        override fun findUserByName(username: String) = s.findUserByName(username)
        /** User keeps no avatar URL, e-mail verification or time zone; those arguments are not stored. */
        override fun updateUser(userId: Long, displayName: String?, email: String?, avatarUrl: String?, enabled: Boolean?,
                                admin: Boolean?, emailVerified: Boolean?, timezone: String?, canCreateProject: Boolean?) =
            s.updateUser(userId, displayName = displayName, isActive = enabled, isAdmin = admin,
                canCreateProject = canCreateProject, email = email)
        override fun updateUserPassword(userId: Long, passwordHash: String) = s.updatePasswordHash(userId, passwordHash)
        override fun listUsers() = s.listUsers()
        override fun deleteUser(userId: Long) = s.deleteUser(userId)
        override fun countUsers() = s.countUsers()

        override fun createProject(name: String, description: String?, ownerId: Long, slug: String) =
            s.createProjectWithSlug(name, description, ownerId, slug)
        override fun findProjectById(projectId: Long) = s.findProjectById(projectId)
        override fun updateProject(projectId: Long, name: String?, description: String?, slug: String?) =
            s.updateProjectSlug(projectId, name, description, slug)
        override fun setProjectOwner(projectId: Long, ownerId: Long) = s.setProjectOwner(projectId, ownerId)
        override fun listProjectsForUser(userId: Long) = s.listProjectsForUser(userId)
        override fun requireProject(userId: Long) = s.ensureDefaultProject(userId)

        override fun addProjectMember(projectId: Long, userId: Long, role: MemberRole) =
            s.addMember(projectId, userId, ProjectRole.valueOf(role.name))
        override fun removeProjectMember(projectId: Long, userId: Long) = s.removeMember(projectId, userId)
        override fun updateProjectMemberRole(projectId: Long, userId: Long, role: MemberRole) =
            s.updateMemberRole(projectId, userId, ProjectRole.valueOf(role.name))
        override fun findProjectMember(projectId: Long, userId: Long) = s.findMember(projectId, userId)
        override fun listProjectMembers(projectId: Long) = s.listMembers(projectId)
        override fun isProjectMember(projectId: Long, userId: Long) = s.isMember(projectId, userId)

        /** ApiKeyRecord has no scope; the key is created without expiry. */
        override fun createApiKey(userId: Long, projectId: Long, label: String?, scope: String?) =
            s.createApiKey(userId, projectId, label, null)
        override fun findApiKey(key: String) = s.findByApiKeyHash(s.hashApiKey(key))
        override fun listApiKeys(userId: Long) = s.listApiKeysOfUser(userId)
        override fun revokeApiKeys(userId: Long) = s.revokeApiKeysOfUser(userId)

        override fun getProjectPolicy(projectId: Long) = s.getPolicy(projectId)
        override fun saveProjectPolicy(policy: ProjectPolicy) = s.upsertPolicy(policy)
        override fun getSystemSettings() = s.getSystemSettings()
        override fun saveSystemSettings(settings: SystemSettings) = s.upsertSystemSettings(settings)
        override fun getSystemSetting(key: String) = s.getSettingValue(key)
        override fun getSystemLlmConfig() = s.getSystemLlmConfig()
        override fun saveSystemLlmConfig(config: SystemLlmConfig) = s.upsertSystemLlmConfig(config)
        override fun getUserLlmConfig(userId: Long) = s.getUserLlmConfig(userId)
        override fun saveUserLlmConfig(config: UserLlmConfig) = s.upsertUserLlmConfig(config)

        override fun listUserProviderKeys(userId: Long) = s.getUserProviderKeys(userId)
        override fun findUserProviderKey(userId: Long, provider: String) = s.getUserProviderKey(userId, provider)
        override fun saveUserProviderKey(key: UserProviderKey) = s.upsertUserProviderKey(key)
        override fun deleteUserProviderKey(userId: Long, provider: String) = s.deleteUserProviderKey(userId, provider)

        override fun findUserMemory(userId: Long, projectId: Long?) = s.getMemory(userId, projectId)
        override fun saveUserMemory(userId: Long, projectId: Long?, content: String) = s.upsertMemory(userId, projectId, content)

        override fun saveProjectMemory(memory: ProjectMemory) = s.saveProjectMemory(memory)
        /** ProjectMemory has no summary; only title and content are updated. */
        override fun updateProjectMemory(memoryId: Long, title: String?, content: String?, summary: String?) =
            s.updateProjectMemory(memoryId, title, content)
        override fun deleteProjectMemory(memoryId: Long) = s.deleteProjectMemory(memoryId)
        override fun findProjectMemory(memoryId: Long) = s.getProjectMemory(memoryId)
        override fun listProjectMemories(projectId: Long, userId: Long, includeArchived: Boolean) =
            s.listProjectMemories(userId, projectId, activeOnly = !includeArchived)
        override fun searchProjectMemories(projectId: Long, userId: Long, query: String) =
            s.searchProjectMemories(userId, projectId, query)
        override fun listRecentProjectMemories(projectId: Long, userId: Long) = s.getProjectMemoryIndex(userId, projectId)

        override fun saveKnowledgeDocument(document: KnowledgeDocument) = s.saveKnowledgeDocument(document)
        override fun findKnowledgeDocument(id: String) = s.getKnowledgeDocument(id)
        override fun listKnowledgeDocuments(categoryId: String?) =
            if (categoryId == null) s.listKnowledgeDocuments(null) else s.listKnowledgeDocumentsByCategory(categoryId)
        override fun countKnowledgeDocuments(categoryId: String?) =
            if (categoryId == null) s.countKnowledgeDocuments(null) else s.listKnowledgeDocumentsByCategory(categoryId).size
        override fun listKnowledgeDocumentsMetadata(categoryId: String?) =
            s.listKnowledgeDocumentsMetadata(null).filter { categoryId == null || it.categoryId == categoryId }
        override fun updateKnowledgeDocument(id: String, title: String?, content: String?) =
            s.updateSome("knowledge_documents", "document_id", id, "title" to title, "content" to content, "updated_at" to s.now())
        /** KnowledgeDocument keeps no index status or error; the chunk count and time are stored. */
        override fun updateKnowledgeDocumentIndex(id: String, indexStatus: String?, indexError: String?, chunkCount: Int?, indexedAt: String?) =
            s.updateSome("knowledge_documents", "document_id", id, "chunk_count" to chunkCount, "updated_at" to (indexedAt ?: s.now()))
        override fun listKnowledgeDocumentsByCategory(categoryId: String) = s.listKnowledgeDocumentsByCategory(categoryId)
        /** Documents keep no author; the other filters are matched as substrings. */
        override fun searchKnowledgeDocuments(categoryId: String?, title: String?, content: String?, author: String?,
                                              tag: String?, limit: Int) =
            s.searchKnowledgeDocuments(null, categoryId, null, null, null, Int.MAX_VALUE).filter { d ->
                (title == null || d.title.contains(title, true)) &&
                    (content == null || d.content?.contains(content, true) == true) &&
                    (tag == null || d.tags?.contains(tag, true) == true)
            }.take(limit)
        override fun deleteKnowledgeDocument(id: String) = s.deleteKnowledgeDocument(id)
        override fun countAllKnowledgeDocuments() = s.countKnowledgeDocuments(null)

        override fun listSandboxMounts(userId: Long) = s.listMounts(userId)
        override fun createMount(userId: Long, alias: String, hostPath: String?) = s.createMount(userId, hostPath ?: "", alias)
        override fun deleteSandboxMount(mountId: Long) = s.deleteMount(mountId)
        override fun updateMount(mountId: Long, alias: String?, hostPath: String?, readOnly: Boolean?) =
            s.setMountReadOnly(mountId, alias, hostPath, readOnly)

        /** One row per call; requestCount has no column of its own. */
        override fun recordProxyUsage(userId: Long, model: String?, inputTokens: Int, outputTokens: Int, requestCount: Int, source: String) =
            s.recordProxyUsage(userId, model, inputTokens, outputTokens, 0, source)
        override fun getUserUsage(userId: Long) = s.proxyUsageSince(userId, 0L)

        override fun saveKnowledgeCategory(category: KnowledgeCategory) = s.saveKnowledgeCategory(category)
        override fun findKnowledgeCategory(id: String) = s.getKnowledgeCategory(id)
        /** Categories are flat: with a parent given there are none. */
        override fun listKnowledgeCategories(parentId: String?) =
            if (parentId == null) s.listKnowledgeCategories(null) else emptyList()
        override fun updateKnowledgeCategory(id: String, name: String?, description: String?) = s.updateKnowledgeCategory(id, name, description)
        override fun deleteKnowledgeCategory(id: String) = s.deleteKnowledgeCategory(id)
    }

    companion object {
        private const val KEY_PROJECT_CREATION_MODE = "project_creation_mode"
        private const val KEY_SYSTEM_LLM = "system_llm_config"
    }
}
