package io.soltemex.sandbox

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.concurrent.ConcurrentHashMap

/**
 * SandboxManager - 실행 환경 격리 관리자
 *
 * 경로 체계:
 * ```
 * sandbox/
 * ├── home/
 * │   └── {userId}/           ← userId 미지정 시 "local"
 * │       ├── tmp/
 * │       ├── scripts/
 * │       ├── projects/
 * │       └── sessions/       ← 세션별 격리 폴더
 * └── shared/
 *     └── {projectId}/        ← 프로젝트 공동 공간 (data/, scripts/, results/, runs/)
 * ```
 */
class SandboxManager(
    val sandboxRoot: Path = resolveDefaultRoot()
) {
    /** 활성 샌드박스 캐시: "home:…", "session:…:…", "userId/sessionId" → SandboxInfo (Thread Safe) */
    private val activeSandboxes = ConcurrentHashMap<String, SandboxInfo>()

    /** 사용자별 등록된 마운트 경로 캐시 */
    private val registeredMounts = ConcurrentHashMap<String, List<Path>>()

    @Deprecated("session isolation: use userId parameter instead")
    var activeUserIdForMount: String? = null

    /**
     * 사용자 홈 확보 (idempotent)
     *
     * userId 홈 디렉토리 + 기본 서브폴더를 보장한다.
     * 이미 존재하면 기존 SandboxInfo를 반환한다.
     */
    fun getOrCreateUserHome(userId: String?, sessionId: String, projectId: Long? = null): SandboxInfo {
        // A null userId and "local" resolve to the same home and the same cache key.
        val effectiveUserId = userId ?: "local"
        val key = "home:$effectiveUserId"

        // 이미 관리 중이면 즉시 반환
        activeSandboxes[key]?.let { return it }

        // 홈 디렉토리 + 기본 서브폴더 생성
        val homePath = childOf(sandboxRoot.resolve("home"), effectiveUserId)
        // createDirectories does nothing when a directory already exists, so repeated calls are
        // harmless.
        Files.createDirectories(homePath)
        Files.createDirectories(homePath.resolve("tmp"))
        Files.createDirectories(homePath.resolve("scripts"))
        Files.createDirectories(homePath.resolve("projects"))
        Files.createDirectories(homePath.resolve("sessions"))

        val info = SandboxInfo(
            id = key,
            path = homePath,
            userId = effectiveUserId,
            sessionId = sessionId,
            projectId = projectId,
            createdAt = System.currentTimeMillis()
        )
        println("[SANDBOX] User home: $homePath")
        // Two racing callers may both create the directories, which is harmless. Only the first
        // SandboxInfo is stored, and both callers get that same instance.
        return activeSandboxes.putIfAbsent(key, info) ?: info
    }

    // ── 세션 폴더 ──────────────────────────────────────────────────────

    /**
     * 세션 폴더 확보 (idempotent)
     *
     * 사용자 홈도 함께 보장한다.
     * 위치: home/{userId}/sessions/{sessionId}/
     */
    fun getOrCreateSession(userId: String?, sessionId: String): SandboxInfo {
        val effectiveUserId = userId ?: "local"
        // The home is ensured first so that the sessions/ parent exists. Home creation also
        // validates the userId.
        getOrCreateUserHome(effectiveUserId, sessionId)

        val key = "session:$effectiveUserId:$sessionId"
        activeSandboxes[key]?.let { return it }

        val sessionPath = childOf(
            childOf(sandboxRoot.resolve("home"), effectiveUserId).resolve("sessions"),
            sessionId
        )
        Files.createDirectories(sessionPath)

        val info = SandboxInfo(
            id = key,
            path = sessionPath,
            userId = effectiveUserId,
            sessionId = sessionId,
            createdAt = System.currentTimeMillis()
        )
        println("[SANDBOX] Session folder: $sessionPath")
        return activeSandboxes.putIfAbsent(key, info) ?: info
    }

    /**
     * 세션 폴더 삭제 (활성 목록에서 제거 후 파일 삭제)
     */
    fun deleteSession(userId: String?, sessionId: String) {
        val effectiveUserId = userId ?: "local"
        val key = "session:$effectiveUserId:$sessionId"
        // The entry is removed before any files are touched. A session that is not in the cache
        // returns here without deleting anything, unlike cleanup.
        val info = activeSandboxes.remove(key) ?: return

        if (Files.exists(info.path)) {
            try {
                // Reverse order puts children before their parent directory, so each directory is
                // empty when it is deleted. A failure stops partway and leaves the remaining
                // files.
                Files.walk(info.path)
                    .sorted(Comparator.reverseOrder())
                    .forEach { Files.deleteIfExists(it) }
                println("[SANDBOX] Session deleted: ${info.path}")
            } catch (e: Exception) {
                println("[SANDBOX] Session cleanup failed: ${e.message}")
            }
        }
    }

    // ── 하위 호환 (기존 getOrCreate / getOrCreateProject) ──────────────

    /** @deprecated Use getOrCreateUserHome(). */
    @Deprecated("Use getOrCreateUserHome()", ReplaceWith("getOrCreateUserHome(userId, sessionId)"))
    fun getOrCreate(userId: String? = null, sessionId: String): SandboxInfo =
        getOrCreateUserHome(userId, sessionId)

    /** @deprecated Use getOrCreateUserHome() with projectId. */
    @Deprecated("Use getOrCreateUserHome()", ReplaceWith("getOrCreateUserHome(userId, sessionId, projectId)"))
    fun getOrCreateProject(projectId: Long, userId: String, sessionId: String): SandboxInfo =
        getOrCreateUserHome(userId, sessionId, projectId)

    // ── Shared: 프로젝트 공동 공간 ────────────────────────────────────

    /**
     * 프로젝트 공동 작업 공간 획득 (shared/{projectId}/)
     *
     * data/, scripts/, results/, runs/ 하위 폴더를 자동 생성한다.
     */
    fun getOrCreateShared(projectId: Long): Path {
        val sharedPath = sandboxRoot.resolve("shared").resolve(projectId.toString())
        // Each subfolder's existence is checked, so a project folder created earlier without them
        // still gets them.
        if (listOf("data", "scripts", "results", "runs").any { !Files.exists(sharedPath.resolve(it)) }) {
            Files.createDirectories(sharedPath.resolve("data"))
            Files.createDirectories(sharedPath.resolve("scripts"))
            Files.createDirectories(sharedPath.resolve("results"))
            Files.createDirectories(sharedPath.resolve("runs"))
            println("[SANDBOX] Shared project space created: $sharedPath")
        }
        return sharedPath
    }

    /**
     * 실행별 격리 디렉토리 생성 (shared/{projectId}/runs/{executionId}/)
     *
     * 각 실행마다 독립된 output/, tmp/ 디렉토리를 제공한다.
     */
    fun createRunDir(projectId: Long, executionId: String): Path {
        val runDir = childOf(
            sandboxRoot.resolve("shared").resolve(projectId.toString()).resolve("runs"),
            executionId
        )
        Files.createDirectories(runDir.resolve("output"))
        Files.createDirectories(runDir.resolve("tmp"))
        return runDir
    }

    // ── Environment Variables ─────────────────────────────────────────

    /**
     * 스크립트 실행용 환경 변수 맵 구성
     *
     * SOLTEMEX_OUTPUT과 SOLTEMEX_TMP는 실행별 디렉토리(runs/{executionId})를 가리킨다.
     */
    fun buildEnvVars(userId: String, projectId: Long, executionId: String): Map<String, String> {
        val sharedPath = sandboxRoot.resolve("shared").resolve(projectId.toString())
        // This only computes paths. createRunDir must have been called for OUTPUT and TMP to
        // exist.
        val runDir = childOf(sharedPath.resolve("runs"), executionId)
        return mapOf(
            EnvVars.DATA to sharedPath.resolve("data").toString(),
            EnvVars.SCRIPTS to sharedPath.resolve("scripts").toString(),
            EnvVars.OUTPUT to runDir.resolve("output").toString(),
            EnvVars.TMP to runDir.resolve("tmp").toString(),
            EnvVars.PROJECTS to childOf(sandboxRoot.resolve("home"), userId)
                .resolve("projects").toString(),
            EnvVars.SANDBOX to sandboxRoot.toString()
        )
    }

    // ── Query Methods ─────────────────────────────────────────────────

    /**
     * 특정 사용자의 활성 샌드박스 목록
     *
     * "userId/" prefix로 시작하는 키의 샌드박스를 반환한다.
     * 예: listByUser("alice") → ["alice/session-1", "alice/session-2"]
     */
    fun listByUser(userId: String): List<SandboxInfo> {
        // Only keys from registerCustomPath carry this prefix. "home:" and "session:" entries are
        // never listed.
        val prefix = "$userId/"
        return activeSandboxes.entries
            .filter { it.key.startsWith(prefix) }
            .map { it.value }
    }

    /** 사용자 홈 조회 */
    fun getUserHome(userId: String?): SandboxInfo? {
        val effectiveUserId = userId ?: "local"
        return activeSandboxes["home:$effectiveUserId"]
    }

    /** 샌드박스 조회 (userId + sessionId) */
    fun get(userId: String?, sessionId: String): SandboxInfo? {
        val effectiveUserId = userId ?: "local"

        // 사용자 홈이 있으면 그것을 반환
        val homeKey = "home:$effectiveUserId"
        // The home entry takes precedence. A "userId/sessionId" entry from registerCustomPath is
        // returned only when no home is registered for that user.
        activeSandboxes[homeKey]?.let { return it }

        // 기존 세션 기반 조회
        return activeSandboxes[sandboxKey(userId, sessionId)]
    }

    /**
     * 특정 경로를 명시적 마운트 포인트로 등록
     * 지정한 경로를 만들고 "userId/sessionId" 키로 활성 목록에 추가한다.
     */
    fun registerCustomPath(userId: String?, sessionId: String, customPath: Path): SandboxInfo {
        val key = sandboxKey(userId, sessionId)
        val effectiveUserId = userId ?: "local"
        Files.createDirectories(customPath)
        val info = SandboxInfo(
            id = key,
            path = customPath,
            userId = effectiveUserId,
            sessionId = sessionId,
            createdAt = System.currentTimeMillis()
        )
        activeSandboxes[key] = info
        println("[SANDBOX] Registered custom path: $customPath (session=$sessionId)")
        return info
    }

    /**
     * 사용자별 마운트 경로 등록
     *
     * 절대 경로로 정규화하여 저장하며, 기존 목록을 대체한다.
     */
    fun registerMountPaths(userId: String, mountPaths: List<String>) {
        // The paths are normalized so they compare directly with the normalized targets in
        // isPathAllowed. Calling this again replaces the list rather than merging it.
        registeredMounts[userId] = mountPaths.map { Path.of(it).toAbsolutePath().normalize() }
    }

    fun clearMountPaths(userId: String) {
        registeredMounts.remove(userId)
    }

    // ── Path Validation ───────────────────────────────────────────────

    /**
     * 경로 검증: sandboxPath 하위인지 확인
     *
     * sandboxPath 하위 또는 userId의 등록된 마운트 경로 하위만 허용.
     * 존재하는 경로는 실제 경로(심볼릭 링크 해제) 기준으로도 확인.
     * + 보안 민감 경로(SENSITIVE_PATHS) 차단
     */
    fun isPathAllowed(sandboxPath: Path, targetPath: Path, userId: String? = null): Boolean {
        val normalizedSandbox = sandboxPath.toAbsolutePath().normalize()
        val normalizedTarget = targetPath.toAbsolutePath().normalize()

        // Path.startsWith compares whole name elements, so a sandbox "/a/sb" does not admit
        // "/a/sb2".
        val isUnderHome = normalizedTarget.startsWith(normalizedSandbox)

        if (!isUnderHome) {
            val userMounts = if (userId != null) registeredMounts[userId] else null
            if (userMounts == null || userMounts.none { normalizedTarget.startsWith(it) }) {
                return false
            }
        }

        // 대상 경로가 속한 허용 루트 (샌드박스 또는 매칭된 마운트 경로)
        val allowedRoot = if (isUnderHome) normalizedSandbox else {
            if (userId == null) return false
            registeredMounts[userId]?.firstOrNull { normalizedTarget.startsWith(it) } ?: return false
        }

        var existing: Path? = normalizedTarget
        while (existing != null && existing.startsWith(allowedRoot) && !Files.exists(existing)) {
            existing = existing.parent
        }
        if (existing != null && existing.startsWith(allowedRoot)) {
            // Only existing paths can be resolved. toRealPath follows symbolic links, so a link
            // inside the allowed root that points elsewhere fails here. A target that does not
            // exist yet is resolved through its nearest existing ancestor inside the root.
            val realTarget = existing.toRealPath()
            val realSandbox = allowedRoot.toRealPath()
            if (!realTarget.startsWith(realSandbox)) return false
        }

        val targetStr = normalizedTarget.toString()
        // This applies even to paths inside the sandbox or a mount. A sandbox rooted under
        // "/proc/" therefore allows nothing.
        return SENSITIVE_PATHS.none { targetStr.startsWith(it) }
    }

    /** 시스템 보호 경로 여부 확인 */
    fun isSystemProtectedPath(path: Path): Boolean {
        val normalized = path.toAbsolutePath().normalize().toString()
        return SYSTEM_PROTECTED_PATHS.any { normalized.startsWith(it) }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────

    /**
     * 세션 정리
     *
     * 활성 목록에서 제거. 파일은 기본적으로 보존한다.
     *
     * @param deleteFiles true일 때만 파일 시스템에서 물리 삭제
     */
    fun cleanup(userId: String?, sessionId: String, deleteFiles: Boolean = false) {
        val effectiveUserId = userId ?: "local"
        val key = "session:$effectiveUserId:$sessionId"
        val info = activeSandboxes.remove(key)
        // Falls back to the computed folder, so deleteFiles works even when the session was never
        // registered in this process.
        val sessionPath = info?.path
            ?: childOf(
                childOf(sandboxRoot.resolve("home"), effectiveUserId).resolve("sessions"),
                sessionId
            )
        // Without deleteFiles, only the cache entry is dropped. The log line is written only when
        // an entry was actually released.
        if (deleteFiles && Files.exists(sessionPath)) {
            try {
                Files.walk(sessionPath)
                    .sorted(Comparator.reverseOrder())
                    .forEach { Files.deleteIfExists(it) }
                println("[SANDBOX] Deleted: $sessionPath")
            } catch (e: Exception) {
                println("[SANDBOX] Cleanup failed: ${e.message}")
            }
        } else if (info != null) {
            println("[SANDBOX] Released (files preserved): $sessionPath")
        }
    }

    /**
     * 사용자 디스크 사용량 (bytes)
     *
     * 사용자 홈 전체 (projects + tmp + scripts + sessions) 포함.
     */
    fun diskUsage(userId: String): Long {
        val homePath = childOf(sandboxRoot.resolve("home"), userId)
        if (!Files.exists(homePath)) return 0L
        // Any I/O error while walking the home reports 0, the same as a missing home.
        return try {
            Files.walk(homePath)
                .filter { Files.isRegularFile(it) }
                .mapToLong { Files.size(it) }
                .sum()
        } catch (e: Exception) { 0L }
    }

    /** 활성 샌드박스 수 */
    fun activeCount(): Int = activeSandboxes.size

    /** 샌드박스 루트 경로 */
    fun root(): Path = sandboxRoot

    // ── Internal ──────────────────────────────────────────────────────

    private fun childOf(base: Path, name: String): Path {
        val child = base.resolve(name)
        val normalizedBase = base.toAbsolutePath().normalize()
        val normalizedChild = child.toAbsolutePath().normalize()
        // Rejects any name that escapes base or resolves to base itself, such as "..", "../shared"
        // or ".", with IllegalArgumentException. Every user, session and execution id goes through
        // here before it becomes a directory.
        require(normalizedChild != normalizedBase && normalizedChild.startsWith(normalizedBase)) {
            "Invalid path segment: $name"
        }
        return child
    }

    /**
     * This "userId/sessionId" form differs from the "home:" and "session:" keys, so it never
     * collides with them.
     */
    private fun sandboxKey(userId: String?, sessionId: String): String {
        val effectiveUserId = userId ?: "local"
        return "$effectiveUserId/$sessionId"
    }

    companion object {
        /** 시스템 보호 경로 */
        val SYSTEM_PROTECTED_PATHS = listOf(
            "/etc", "/boot", "/dev", "/proc", "/sys",
            "/usr/bin", "/usr/sbin", "/sbin", "/bin",
            "/root", "/var/run", "/var/lock",
            "C:\\Windows", "C:\\Program Files", "C:\\Program Files (x86)"
        )

        /** 보안 민감 경로 접근 차단 */
        val SENSITIVE_PATHS = listOf(
            "/etc/passwd", "/etc/shadow", "/etc/sudoers",
            "/etc/ssh/",
            "/root/.ssh/", "~/.ssh/",
            "/boot/",
            "/dev/",
            "/proc/", "/sys/",
        )

        /** 환경 변수 키 */
        object EnvVars {
            const val DATA = "SOLTEMEX_DATA"
            const val SCRIPTS = "SOLTEMEX_SCRIPTS"
            const val OUTPUT = "SOLTEMEX_OUTPUT"
            const val TMP = "SOLTEMEX_TMP"
            const val PROJECTS = "SOLTEMEX_PROJECTS"
            const val SANDBOX = "SOLTEMEX_SANDBOX"
        }

        /**
         * 샌드박스 루트 경로 결정
         *
         * 우선순위: SOLTEMEX_SANDBOX_ROOT 환경변수 → ~/.soltemex/sandbox/ (기본값)
         */
        fun resolveDefaultRoot(): Path {
            val envRoot = System.getenv("SOLTEMEX_SANDBOX_ROOT")
            // A blank variable is treated as unset and falls back to the home default.
            return if (!envRoot.isNullOrBlank()) Path.of(envRoot)
            else Path.of(System.getProperty("user.home"), ".soltemex", "sandbox")
        }

        /** 글로벌 인스턴스 */
        val INSTANCE = SandboxManager()
    }
}
