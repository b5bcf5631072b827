package io.soltemex.server.service

import io.soltemex.platform.crypto.JdbcMetaStore
import io.soltemex.platform.model.User
import io.soltemex.server.config.isDesktop
import io.soltemex.server.registry.SoltemexRegistry

import java.util.UUID

import org.mindrot.jbcrypt.BCrypt
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * DesktopAccounts — 데스크톱에서 계정을 로컬 엔진 사용자에 붙이는 다리.
 *
 * 계정 id 마다 로컬 엔진 사용자를 하나 두고, 활성 사용자/계정을 데스크톱 메타 값으로 기록한다.
 * 최초 로그인한 계정은 admin 사용자를 인수하고, 스코프 없는 레거시 지식을 그 사용자에게 옮긴다.
 */
object DesktopAccounts {

    private val log: Logger = LoggerFactory.getLogger(DesktopAccounts::class.java)

    private const val ADMIN_EMAIL = "admin@soltemex.ai"
    private const val GUEST_EMAIL = "guest@desktop.soltemex"

    /**
     * Serializes binding, logout and guest creation within this process, so two concurrent calls
     * cannot both create a user for the same email or interleave the three active-binding writes.
     */
    private val lock = Any()
    private val meta: JdbcMetaStore get() = SoltemexRegistry.metaStore

    /** 현재 바인딩된 로컬 엔진 사용자 id (없으면 null). */
    fun activeLocalUserId(): Long? = meta.getDesktopValue("active_user")?.toLongOrNull()

    /** 현재 바인딩된 계정 id (없으면 null). */
    fun activeAccountId(): String? = meta.getDesktopValue("active_account")

    /**
     * 계정에 엔진 사용자를 붙인다 (없으면 신규 생성). 활성 사용자로 전환한다.
     *
     * @param accountId 계정 id — 데이터 경계의 키.
     * @param email 사용자 이름 대체값.
     * @param alias 보이는 이름(없거나 비어 있으면 email).
     * @return 엔진 사용자 id. 데스크톱이 아니거나 저장소가 없으면 null.
     */
    fun bind(accountId: String, email: String?, alias: String?): Long? {
        if (!isDesktop()) return null
        val store = SoltemexRegistry.platformStore ?: return null
        synchronized(lock) {
            // A stored mapping whose engine user no longer exists is discarded, so the account
            // falls through to claim or create a user.
            val mapped = meta.getDesktopValue("account:$accountId")?.toLongOrNull()
                ?.takeIf { store.findUserById(it) != null }
            val localId = mapped ?: run {
                val admin = store.findUserByEmail(ADMIN_EMAIL)
                // PC 최초 소유권 수여: owner_claimed 가 없고 admin 이 있으면 이 계정이 admin 사용자를 인수한다.
                if (meta.getDesktopValue("owner_claimed") == null && admin != null) {
                    claimLegacyKnowledge(admin.userId)
                    meta.setDesktopValue("owner_claimed", accountId)
                    log.info("[DESKTOP-ACCOUNT] account {} takes over this PC's data (engine user {})", accountId, admin.userId)
                    admin.userId
                } else {
                    // Looking up the derived email first lets a lost "account:" mapping reattach
                    // to the same user instead of creating a duplicate.
                    val u = store.findUserByEmail(localEmail(accountId))
                        ?: store.createUser(
                            email = localEmail(accountId),
                            displayName = alias?.takeIf { it.isNotBlank() } ?: email ?: "soltemex",
                            passwordHash = BCrypt.hashpw(UUID.randomUUID().toString(), BCrypt.gensalt(10)),
                            alias = alias
                        )
                    // 관리자 권한과 프로젝트 생성권을 켠다. 둘 다 이미 켜져 있으면 그대로.
                    if (!u.isAdmin || !u.canCreateProject) {
                        store.updateUser(u.userId, isAdmin = true, canCreateProject = true)
                    }
                    // default project 부트스트랩 (계정의 첫 진입점).
                    store.ensureDefaultProject(u.userId)
                    log.info("[DESKTOP-ACCOUNT] new engine user {} for account {}", u.userId, accountId)
                    u.userId
                }
            }
            // All three values are written on every bind, even for an existing mapping, so binding
            // always makes this account the active one.
            meta.setDesktopValue("account:$accountId", localId.toString())
            meta.setDesktopValue("active_user", localId.toString())
            meta.setDesktopValue("active_account", accountId)
            return localId
        }
    }

    /** 로그아웃: 활성 바인딩만 지운다(계정별 로컬 사용자는 보존 → 재로그인 즉시 복원). */
    fun clearActive() {
        if (!isDesktop()) return
        synchronized(lock) {
            meta.setDesktopValue("active_user", null)
            meta.setDesktopValue("active_account", null)
        }
    }

    /**
     * 인증 해석기: 바인딩된 사용자 → 연결된 계정 세션 → 자동 게스트.
     *
     * 저장소가 없을 때만 null 을 반환한다.
     */
    fun tokenUser(): User? {
        val store = SoltemexRegistry.platformStore ?: return null
        // 1) 활성 바인딩 (로그인/가입 경로가 bind() 로 정한다).
        activeLocalUserId()?.let { id -> store.findUserById(id)?.let { return it } }
        // 2) 연결된 계정 세션: 토큰을 받아 온 뒤 바인딩을 다시 확인하고,
        //    소유권이 아직 확정되지 않았으면 admin 으로 해석한다.
        if (AccountSession.isLinked(meta)) {
            // The token is fetched only for its effect. Its value is unused, and the binding is
            // read again below.
            AccountSession.accessToken(meta)
            activeLocalUserId()?.let { id -> store.findUserById(id)?.let { return it } }
            if (meta.getDesktopValue("owner_claimed") == null) {
                store.findUserByEmail(ADMIN_EMAIL)?.let { return it }
            }
        }
        // 3) 자동 게스트.
        return guest()
    }

    private fun guest(): User {
        // Only reached from tokenUser after the store was found non-null.
        val store = SoltemexRegistry.platformStore!!
        synchronized(lock) {
            val existing = store.findUserByEmail(GUEST_EMAIL)
            if (existing != null) return existing
            val g = store.createUser(GUEST_EMAIL, "Guest", BCrypt.hashpw(UUID.randomUUID().toString(), BCrypt.gensalt(10)))
            // 게스트는 관리자가 아니어야 한다.
            if (g.isAdmin) store.updateUser(g.userId, isAdmin = false)
            store.ensureDefaultProject(g.userId)
            // Read again so the isAdmin change is reflected. Falls back to the created object if
            // the lookup misses.
            return store.findUserById(g.userId) ?: g
        }
    }

    /**
     * 주어진 사용자가 이 PC 의 활성 사용자인가.
     *
     * 데스크톱이 아니면 항상 true. 활성 사용자가 없으면 false.
     * userId 가 없거나 숫자가 아니면 false.
     */
    fun isActiveUser(userId: String?): Boolean {
        if (!isDesktop()) return true
        val active = activeLocalUserId() ?: return false
        val owner = userId?.toLongOrNull() ?: return false
        return owner == active
    }

    /**
     * 등록 경로의 스코프 재매핑 — 데스크톱에서 본인 소유 프로젝트 스코프가 아니면 "user:{userId}" 로.
     * 데스크톱이 아니거나 userId 가 없으면 그대로.
     */
    fun knowledgeScope(raw: String?, userId: String?): String? {
        if (!isDesktop() || userId.isNullOrBlank()) return raw
        val own = "user:$userId"
        // Unscoped values (blank, "global", "NONE") become the caller's own scope. For example,
        // userId "7" gives "user:7".
        if (raw.isNullOrBlank() || raw == "global" || raw == "NONE") return own
        if (raw.startsWith("project:")) {
            // A non-numeric project id such as "project:abc" is treated as unscoped.
            val pid = raw.removePrefix("project:").toLongOrNull() ?: return own
            val owner = SoltemexRegistry.platformStore?.findProjectById(pid)?.ownerUserId
            // A missing project has a null owner and also falls back to the caller's scope.
            return if (owner?.toString() == userId) raw else own
        }
        return own
    }

    /**
     * 지식 열람 술어 — 데스크톱에서는 본인 스코프(`user:본인`)와 본인 소유 프로젝트 스코프만 허용.
     * 데스크톱이 아니면 전부 허용.
     */
    fun canSeeKnowledge(scope: String?, userId: String?): Boolean {
        if (!isDesktop()) return true
        if (userId.isNullOrBlank()) return false
        if (scope == null) return false
        if (scope == "user:$userId") return true
        // 이 계정이 소유한 프로젝트 스코프만 허용.
        if (scope.startsWith("project:")) {
            // A non-numeric or unknown project id is denied, never treated as the caller's own
            // scope.
            val pid = scope.removePrefix("project:").toLongOrNull() ?: return false
            val owner = SoltemexRegistry.platformStore?.findProjectById(pid)?.ownerUserId
            return owner?.toString() == userId
        }
        return false
    }

    /** 프로젝트 소유자(없으면 활성 사용자)의 개인 스코프 → "user:{id}", 둘 다 없으면 "user:none". */
    fun personalScopeOfProject(projectId: Long?): String? {
        if (!isDesktop()) return null
        val owner = projectId?.let { SoltemexRegistry.platformStore?.findProjectById(it)?.ownerUserId }
            ?: activeLocalUserId()
        // For example, project 3 owned by user 12 gives "user:12". "user:none" cannot equal
        // "user:{id}" for a numeric user id.
        return owner?.let { "user:$it" } ?: "user:none"
    }

    private fun localEmail(accountId: String): String = "account-$accountId@desktop.soltemex"

    /** 스코프 없는(빈/global/NONE) 레거시 지식을 "user:{adminUserId}" 로 옮긴다. 실패는 경고만 남긴다. */
    private fun claimLegacyKnowledge(adminUserId: Long) {
        val store = SoltemexRegistry.platformStore ?: return
        try {
            val docs = store.listKnowledgeDocuments(null)
                .filter { it.scope.isBlank() || it.scope == "global" || it.scope == "NONE" }
            for (d in docs) {
                store.saveKnowledgeDocument(d.copy(scope = "user:$adminUserId"))
            }
            val categories = store.listKnowledgeCategories(null)
                .filter { it.scope.isNullOrBlank() || it.scope == "global" }
            for (c in categories) {
                store.saveKnowledgeCategory(c.copy(scope = "user:$adminUserId"))
            }
            if (docs.isNotEmpty()) {
                log.info("[DESKTOP-ACCOUNT] {} knowledge documents moved to user:{}", docs.size, adminUserId)
            }
        } catch (e: Exception) {
            log.warn("[DESKTOP-ACCOUNT] knowledge move failed: {}", e.message)
        }
    }
}
