/*
 * Links external account ids to local engine users on a desktop install, tracks which user is
 * active, and keeps knowledge and memory scopes separate per user. All state lives in the store
 * returned by ServiceRegistry.cryptoKey(), under the keys "account:<accountId>", "active_user",
 * "active_account" and "owner_claimed". bindAccount and logout write these keys, and
 * getCurrentUser and getActiveUserId read them. resolveScope, canAccessScope and getUserScope work
 * on "user:<id>" and "project:<id>" scope strings and check project ownership through the platform
 * repository. Outside desktop mode most methods return early with a neutral result.
 */
package io.soltemex.server.service

import io.soltemex.platform.model.User
import io.soltemex.server.config.isDesktop
import io.soltemex.server.registry.ServiceRegistry
import org.mindrot.jbcrypt.BCrypt
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * ★ DesktopAccountService — 서버 = 공유 리소스, 데이터 격리 = 유저/프로젝트.
 * Desktop 단일 인스턴스, 여러 soltemex 계정이 접근 가능.
 */
object DesktopAccountService {
    val instance: DesktopAccountService get() = this

    private val log = LoggerFactory.getLogger(DesktopAccountService::class.java)
    private const val DESKTOP_ADMIN_EMAIL = "admin@soltemex.ai"
    private const val DESKTOP_GUEST_EMAIL = "guest@desktop.soltemex"
    /**
     * Held by bindAccount, logout and getOrCreateGuestUser so that key-value updates and user
     * creation do not interleave; getCurrentUser and the getters read without it.
     */
    private val lock = Any()

    /**
     * Looked up on every call rather than cached, so each access uses whatever store the registry
     * currently returns.
     */
    private fun kv() = ServiceRegistry.cryptoKey()

    // ══════════════════════════════════════════════════════════
    // Account → User 매핑
    // ══════════════════════════════════════════════════════════

    /**
     * 계정 바인딩 — 현재 로그인한 user.id를 로컬 User와 연결.
     * 최초 바인딩한 계정은 기존 admin 계정의 데이터를 받음.
     * 이후 계정은 자기 유저 데이터.
     *
     * @return 연결된 User의 userId (engine DB의 user.id)
     */
    fun bindAccount(accountUserId: String, displayName: String?, email: String?): Long? {
        // Returns null when not on desktop or when no repository is registered; no key is written
        // in either case.
        if (!isDesktop()) return null
        val platform = ServiceRegistry.platformRepository() ?: return null

        return synchronized(lock) {
            // 이미 매핑된 계정?
            val existingUserId = kv().get("account:$accountUserId")?.toLongOrNull()
            // A mapping whose user no longer exists falls through to the claim-or-create path
            // below, which overwrites the stale "account:" key.
            if (existingUserId != null) {
                val user = platform.findUserById(existingUserId)
                if (user != null) {
                    kv().put("account:$accountUserId", existingUserId.toString())
                    kv().put("active_user", existingUserId.toString())
                    kv().put("active_account", accountUserId)
                    return existingUserId
                }
            }

            // 최초 계정 → admin 계정 데이터 마이그레이션
            val adminUser = platform.findUserByName(DESKTOP_ADMIN_EMAIL)
            // The first account to bind inherits the existing admin user, but only if no owner was
            // recorded and that admin user exists; once "owner_claimed" is set, this branch is
            // never taken again.
            val isFirstOwner = kv().get("owner_claimed") == null &&
                adminUser != null

            val targetUserId: Long
            if (isFirstOwner) {
                // 기존 데이터를 이 계정이 받음
                targetUserId = adminUser.userId
                // Data is moved before the claim is recorded; moveDataToUser only logs failures,
                // so the owner is claimed even if the move fails.
                moveDataToUser(targetUserId)
                kv().put("owner_claimed", accountUserId)
                log.info("[DESKTOP-ACCOUNT] account $accountUserId takes over this PC's data (engine user $targetUserId)")
            } else {
                // 새 유저 생성
                val desktopEmail = buildDesktopEmail(accountUserId)
                val existing = platform.findUserByName(desktopEmail)
                val newUser = existing ?: run {
                    // Display name falls back from a non-blank email, to displayName, to
                    // "soltemex"; the raw email is still passed unchanged as the user's email.
                    val userName = email?.takeIf { it.isNotBlank() } ?: displayName ?: "soltemex"
                    // The random password is hashed with bcrypt cost 10 and then discarded; it is
                    // never stored or returned here.
                    val rawPassword = UUID.randomUUID().toString()
                    val passwordHash = BCrypt.hashpw(rawPassword, BCrypt.gensalt(10))
                    platform.createUser(
                        username = desktopEmail,
                        password = passwordHash,
                        displayName = userName,
                        email = email
                    )
                }
                // Runs for both new and reused users, so each non-owner account ends up with admin
                // and project-creation rights before requireProject is called.
                if (!newUser.isAdmin || !newUser.canCreateProject) {
                    platform.updateUser(newUser.userId, canCreateProject = true, admin = true)
                }
                targetUserId = newUser.userId
                platform.requireProject(targetUserId)
                log.info("[DESKTOP-ACCOUNT] new engine user $targetUserId for account $accountUserId")
            }

            // 매핑 영속
            kv().put("account:$accountUserId", targetUserId.toString())
            kv().put("active_user", targetUserId.toString())
            kv().put("active_account", accountUserId)
            targetUserId
        }
    }

    /**
     * Clears only the active pair; account mappings and "owner_claimed" stay, so a later
     * bindAccount returns the same user.
     */
    fun logout() {
        if (!isDesktop()) return
        synchronized(lock) {
            kv().put("active_user", null)
            kv().put("active_account", null)
        }
    }

    // ══════════════════════════════════════════════════════════
    // 유저 판별
    // ══════════════════════════════════════════════════════════

    fun getCurrentUser(): User? {
        // Resolution order: the stored active user, then the admin user while linked and
        // unclaimed, then the guest. There is no desktop check here.
        val platform = ServiceRegistry.platformRepository() ?: return null

        // 1) 명시적 활성 유저
        val activeUserId = getActiveUserId()
        if (activeUserId != null) {
            val user = platform.findUserById(activeUserId)
            if (user != null) return user
        }

        // 2) SOLTEMEX 로그인 상태면 해당 계정 유저 우선
        if (AccountService.isLinked(kv())) {
            // The access token result is discarded; the active user id is read again after this
            // call.
            AccountService.getAccessToken(kv())
            getActiveUserId()?.let { platform.findUserById(it)?.let { u -> return u } }
            // 아직 owner 미확정이면 admin 유저 사용
            if (kv().get("owner_claimed") == null) {
                platform.findUserByName(DESKTOP_ADMIN_EMAIL)?.let { return it }
            }
        }

        // 3) 비로그인 → 전용 게스트 유저
        return getOrCreateGuestUser()
    }

    /**
     * 비로그인 게스트 유저.
     * 관리자 권한으로 생성되면 해제한 뒤 requireProject를 호출한다.
     */
    private fun getOrCreateGuestUser(): User {
        // Throws if no repository is registered; getCurrentUser reaches this only after checking
        // for one.
        val platform = ServiceRegistry.platformRepository()!!
        return synchronized(lock) {
            val existing = platform.findUserByName(DESKTOP_GUEST_EMAIL)
            // Returning inside synchronized releases the lock, so concurrent callers create at
            // most one guest.
            if (existing != null) return existing
            val rawPassword = UUID.randomUUID().toString()
            val hash = BCrypt.hashpw(rawPassword, BCrypt.gensalt(10))
            val guest = platform.createUser(
                username = DESKTOP_GUEST_EMAIL,
                password = hash,
                displayName = "Guest"
            )
            // Admin rights are removed before requireProject, so that call sees the guest's final
            // role.
            if (guest.isAdmin) {
                platform.updateUser(guest.userId, admin = false)
            }
            platform.requireProject(guest.userId) // 역할 변경 후 호출
            // Re-reads the user so the returned object reflects the admin change, falling back to
            // the created instance.
            platform.findUserById(guest.userId) ?: guest
        }
    }

    fun isCurrentUser(userId: String?): Boolean {
        // Always true off desktop; false when no user is active.
        if (!isDesktop()) return true
        val active = getActiveUserId() ?: return false
        // A null or non-numeric userId is compared as the admin user's id. For example, with
        // active user 7, "7" gives true, and null with admin id 1 gives false.
        val target = userId?.toLongOrNull()
            ?: ServiceRegistry.platformRepository()?.findUserByName(DESKTOP_ADMIN_EMAIL)?.userId
        return target == active
    }

    // ══════════════════════════════════════════════════════════
    // Scope 격리 — Desktop에서 유저/프로젝트 데이터 분리
    // ══════════════════════════════════════════════════════════

    /**
     * Desktop에서 유저/프로젝트 데이터 격리를 보장한다.
     *
     * 로그인 상태(userKey 존재): scope가 해당 유저 소유일 때만 통과, 아니면 user:{userKey}로 강제.
     *   → 관리자 계정의 프로젝트/지식/메모리가 로그인 계정에 섞이는 것을 차단.
     * 비로그인 상태(userKey 없음): 요청 scope를 그대로 통과.
     */
    fun resolveScope(scope: String?, userKey: String?): String? {
        // With userKey "5": null, "global" or "NONE" give "user:5"; "project:12" stays only if
        // user 5 owns project 12; "project:x", "user:9" and any other scope become "user:5".
        if (!isDesktop()) return scope
        if (userKey.isNullOrBlank()) return scope
        val userScope = "user:$userKey"
        if (scope.isNullOrBlank() || scope == "global" || scope == "NONE") return userScope
        if (scope.startsWith("project:")) {
            val pid = scope.removePrefix("project:").toLongOrNull() ?: return userScope
            val owner = ServiceRegistry.platformRepository()?.findProjectById(pid)?.ownerUserId
            return if (owner?.toString() == userKey) scope else userScope
        }
        return userScope // user:* 등 타 유저 스코프 → 본인 스코프로 묶음
    }

    /** Desktop 접근 검증 — 개방형 폴백이 적용되지 않는 엄격 버전 */
    fun canAccessScope(scope: String?, userKey: String?): Boolean {
        // Unlike resolveScope, this never rewrites a scope. It is true only for the caller's own
        // "user:" scope or a project they own; "global", a missing key and an unknown project are
        // all false.
        if (!isDesktop()) return true
        if (userKey.isNullOrBlank()) return false
        if (scope == null) return false
        if (scope == "user:$userKey") return true
        if (scope.startsWith("project:")) {
            val pid = scope.removePrefix("project:").toLongOrNull() ?: return false
            val owner = ServiceRegistry.platformRepository()?.findProjectById(pid)?.ownerUserId
            return owner?.toString() == userKey
        }
        return false
    }

    /** 스코프 생성 — Desktop은 유저 스코프, 그 외에는 null */
    fun getUserScope(projectId: Long?): String? {
        if (!isDesktop()) return null
        // Prefers the project's owner, then the active user; if neither is known the result is the
        // literal scope "user:none".
        val userId = if (projectId != null) {
            ServiceRegistry.platformRepository()
                ?.findProjectById(projectId)?.ownerUserId
                ?: getActiveUserId()
        } else {
            getActiveUserId()
        }
        return if (userId != null) "user:$userId" else "user:none"
    }

    // ══════════════════════════════════════════════════════════
    // Internal
    // ══════════════════════════════════════════════════════════

    fun getActiveUserId(): Long? = kv().get("active_user")?.toLongOrNull()
    fun getActiveAccount(): String? = kv().get("active_account")

    private fun buildDesktopEmail(accountUserId: String): String =
        "account-$accountUserId@desktop.soltemex"

    /** 스코프 없는/전역 지식 문서와 카테고리를 특정 유저 스코프로 이전 */
    private fun moveDataToUser(userId: Long) {
        val platform = ServiceRegistry.platformRepository() ?: return
        // Saves happen one by one, so documents or categories saved before an exception keep their
        // new scope; the exception is only logged.
        try {
            val scope = "user:$userId"

            // knowledge: scope 변경
            val docs = platform.listKnowledgeDocuments(null)
                .filter { it.scope.isNullOrBlank() || it.scope == "global" || it.scope == "NONE" }
            docs.forEach { doc ->
                platform.saveKnowledgeDocument(doc.copy(scope = scope))
            }

            val cats = platform.listKnowledgeCategories(null)
                .filter { it.scope.isNullOrBlank() || it.scope == "global" }
            cats.forEach { cat ->
                platform.saveKnowledgeCategory(cat.copy(scope = scope))
            }

            // Only the document count is logged; moved categories are not counted.
            if (docs.isNotEmpty()) log.info("[DESKTOP-ACCOUNT] ${docs.size} knowledge documents moved to $scope")
        } catch (e: Exception) {
            log.warn("[DESKTOP-ACCOUNT] knowledge move failed: ${e.message}")
        }
    }
}
