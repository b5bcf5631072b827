/*
 * Turns path strings from users or agents into paths for the host platform. In server mode it also
 * redirects paths that point outside a per-user sandbox into that sandbox. resolve is the entry
 * point: it expands ~ and strips URI schemes, substitutes the workspace variable and lets existing
 * files through unchanged. It then hands off to resolveSandboxPath, and last applies drive-letter
 * conversion between Windows and WSL forms. All state lives in concurrent maps keyed by userId or
 * by the string "userId:sessionId": sandbox homes, session directories, mounts and their labels. A
 * sandbox home must be registered for a user before resolve will redirect anything for them, and
 * before registerMount can create the workspace symlink for a mount.
 */
package io.soltemex.execution

import io.soltemex.util.PlatformUtil
import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * 범용 경로 해석기 (Universal Path Resolver)
 *
 * 플랫폼(Windows/WSL/Linux/macOS)에 관계없이 사용자/Operator가
 * 어떤 형식으로든 경로를 지정해도 플랫폼에 맞는 형태로 변환한다.
 *
 * ## Workspace 치환
 *   ${SOLTEMEX_WORKSPACE}, $SOLTEMEX_WORKSPACE — 등록된 workspace 경로로 치환
 *
 * ## Sandbox path redirect
 *   서버 모드(데스크톱 아님)에서 sandbox 밖 경로를 받았을 때 session/home 으로 격리.
 *   데스크톱 모드에서는 redirect 안 함 (호스트 파일시스템 seamless).
 */
object PathResolver {

    /**
     * Computed once on first use: a WSL kernel reports "microsoft" in /proc/version, and any read
     * failure, such as the file being absent, yields false.
     */
    private val IS_WSL: Boolean by lazy {
        try {
            java.io.File("/proc/version").readText().contains("microsoft", ignoreCase = true)
        } catch (_: Exception) { false }
    }

    /** URI scheme 패턴: 2글자+ 영문 알파벳 + `:` + 선택적 `/` — Windows drive(C:/) 는 1글자라 매칭 안 됨 */
    private val URI_SCHEME_REGEX = Regex("""^([a-zA-Z]{2,}):/*(.+)""")

    // ─── Sandbox registry ───
    // userId → sandbox user home path (예: /sass/workspaces/soltemex/videos)
    // home = sessions 기본 위치 (userId 단독 resolve fallback)
    private val sandboxUserHomes = ConcurrentHashMap<String, String>()

    // "userId:sessionId" → sandbox session path (예: /sass/workspaces/soltemex/videos/sessions/sess-xxx)
    // session = 실제 redirect 기본 위치 (userId+sessionId 명시 시)
    private val sandboxSessionPaths = ConcurrentHashMap<String, String>()


    // ═══════════════════════════════════════════════════════
    //  Mount Registry (VirtualDrive 마운트 드라이브 resolve 지원)
    // ═══════════════════════════════════════════════════════

    /**
     * userId → (mountId → realPath)
     * mountId: drive-XXXX (저장소 키), label: "프로젝트명-드라이브명" (UX 표시)
     */
    private val logicalMounts = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()

    /** userId → (label → mountId) */
    private val mountLabelAliases = ConcurrentHashMap<String, ConcurrentHashMap<String, String>>()

    /**
     * 마운트 정보를 이미 로드한 세션 추적
     * 형식: "userId:sessionId"
     */
    private val mountsLoadedSessions: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * 마운트 등록 시 workspace/mounts/{mountId} symlink를 자동 생성.
     * 에이전트가 resolve()를 거치지 않고 직접 file_write/bash를 호출해도
     * 같은 디렉토리를 공유한다.
     */
    fun registerMount(userId: String, mountId: String, realPath: String, label: String? = null) {
        // Registering the same mountId again replaces its realPath, and a label reused for another
        // mountId is re-pointed to the new one.
        logicalMounts.computeIfAbsent(userId) { ConcurrentHashMap() }[mountId] = realPath
        if (label != null) {
            mountLabelAliases.computeIfAbsent(userId) { ConcurrentHashMap() }[label] = mountId
        }
        // The symlink goes under the user's sandbox home because no session is passed, so it is
        // skipped silently when no home is registered yet for userId.
        ensureMountSymlink(userId, mountId, realPath)
    }

    fun unregisterMount(userId: String, mountId: String) {
        logicalMounts[userId]?.remove(mountId)
        // Drops every label that maps to this mountId, since several labels can share one mount.
        mountLabelAliases[userId]?.values?.removeAll { it == mountId }
        removeMountSymlink(userId, mountId)
    }

    fun clearMounts(userId: String) {
        // Symlinks are removed while the mount keys are still available, and the maps are dropped
        // only afterwards. Entries in mountsLoadedSessions are left in place.
        logicalMounts[userId]?.keys?.forEach { mountId ->
            removeMountSymlink(userId, mountId)
        }
        logicalMounts.remove(userId)
        mountLabelAliases.remove(userId)
    }

    /**
     * The flag is per user and session; markMountsLoaded sets it and nothing in this object clears
     * it.
     */
    fun isMountsLoaded(userId: String, sessionId: String): Boolean =
        mountsLoadedSessions.contains("$userId:$sessionId")

    fun markMountsLoaded(userId: String, sessionId: String) {
        mountsLoadedSessions.add("$userId:$sessionId")
    }

    /**
     * 현재 등록된 마운트 목록 반환 (mountId → realPath)
     */
    fun getMounts(userId: String): Map<String, String> =
        logicalMounts[userId] ?: emptyMap()

    /**
     * mountId 또는 label → mountId 해석 (에이전트가 라벨로 호출해도 동작)
     * mountId 직접 검색 + mountLabelAliases(label → mountId) 조회만 허용.
     * 예: "test-project-drvD" → "drive-A" (alias 조회)
     */
    fun resolveMountAlias(userId: String, nameOrLabel: String): String? {
        // A user with no mount map gets null even if labels are stored. An exact mountId wins over
        // a label of the same name; with drive-A registered and label test-project-drvD pointing
        // to drive-A, both inputs return drive-A.
        val byId = logicalMounts[userId] ?: return null
        if (byId.containsKey(nameOrLabel)) return nameOrLabel
        return mountLabelAliases[userId]?.get(nameOrLabel)
    }

    /**
     * mountId → 현재 등록된 label 역방향 조회
     * 예: "drive-A" → "test-project-drvD"
     */
    fun getLabelForMount(userId: String, mountId: String): String? =
        mountLabelAliases[userId]?.entries?.find { it.value == mountId }?.key

    /**
     * 주어진 경로가 등록된 마운트 경로 안에 있는지 판별.
     *
     * @param userId 사용자 ID
     * @param absolutePath 에이전트가 제공한 절대 경로
     * @return 해당 경로가 등록된 마운트 경로 내부에 위치하면 true
     */
    fun isInsideMountPath(userId: String, absolutePath: String): Boolean {
        val mounts = logicalMounts[userId] ?: return false
        // Windows paths are compared case-insensitively; elsewhere the comparison is exact.
        val isWindows = System.getProperty("os.name").lowercase().contains("windows")
        // canonicalPath 사용: symlink 등을 해소한 뒤 비교 (실패 시 원래 경로 사용).
        val normalizedPath = try {
            // Resolving symlinks on both sides lets a path reached through the workspace mounts/
            // link match the mount's real directory.
            File(absolutePath).canonicalPath.replace('\\', '/')
        } catch (e: Exception) {
            absolutePath.replace('\\', '/')
        }
        return mounts.values.any { mountPath ->
            val normalizedMount = try {
                File(mountPath).canonicalPath.replace('\\', '/')
            } catch (e: Exception) {
                mountPath.replace('\\', '/')
            }
            // The trailing slash keeps sibling names apart: with mount /data/d, both /data/d
            // itself and /data/d/a.md match, but /data/d2/a.md does not.
            val mountPrefix = normalizedMount.trimEnd('/') + "/"
            if (isWindows) {
                normalizedPath.lowercase() == normalizedMount.lowercase() ||
                    normalizedPath.lowercase().startsWith(mountPrefix.lowercase())
            } else {
                normalizedPath == normalizedMount || normalizedPath.startsWith(mountPrefix)
            }
        }
    }

    /**
     * 마운트 등록 시 워크스페이스에 mounts/{mountId} 심링크를 만든다.
     * 실패해도 resolve() 의 런타임 해석은 유지되므로 치명적이지 않음.
     *
     * 경로: {workspaceRoot}/mounts/{mountId}
     * 이렇게 하면 에이전트가 file_write(path="mounts/{mountId}/a.md") 처럼
     * 직접 상대 경로로 접근하거나, workspace 에서
     * cd mounts/{mountId} 로 들어가도 같은 디렉토리를 공유한다.
     */
    private fun ensureMountSymlink(userId: String, mountId: String, realPath: String) {
        // Uses the user home only, never a session directory; see registerMount.
        val ws = resolveWorkspaceForUser(userId) ?: return
        try {
            // mounts/mountId 형태로 workspace에 심링크 생성
            val link = File("$ws/mounts/$mountId")
            // exists() follows the link, so a link whose target is gone counts as absent, and the
            // create call below then throws into the catch.
            if (link.exists()) return  // 이미 있으면 스킵 (symlink exists() = target exists)
            link.parentFile?.mkdirs()
            // Java NIO Files의 symbolic link
            java.nio.file.Files.createSymbolicLink(link.toPath(), java.io.File(realPath).toPath())
            println("[MOUNT-SYMLINK] ${link.path} → $realPath")
        } catch (e: Exception) {
            // Failures are only logged; mounts/ paths still resolve at runtime through the mount
            // branch of resolveSandboxPath.
            println("[MOUNT-SYMLINK] failed for $mountId: ${e.message}")
        }
    }

    private fun removeMountSymlink(userId: String, mountId: String) {
        val ws = resolveWorkspaceForUser(userId) ?: return
        try {
            val link = java.nio.file.Paths.get(ws, "mounts", mountId)
            // Only a symbolic link is deleted; a real file or directory at mounts/{mountId} is
            // left untouched.
            if (java.nio.file.Files.isSymbolicLink(link)) {
                java.nio.file.Files.delete(link)
                println("[MOUNT-SYMLINK] removed $link")
            }
        } catch (e: Exception) {
            println("[MOUNT-SYMLINK] remove failed for $mountId: ${e.message}")
        }
    }

    /**
     * Same precedence as currentWorkspacePath but for a non-null userId: a registered session
     * directory first, else the home.
     */
    private fun resolveWorkspaceForUser(userId: String, sessionId: String? = null): String? {
        if (sessionId != null) {
            sandboxSessionPaths["$userId:$sessionId"]?.let { return it }
        }
        return sandboxUserHomes[userId]
    }

    /**
     * Sandbox 디렉토리 등록 (user home 단위).
     */
    fun registerSandboxHome(userId: String, homePath: String) {
        // Overwrites any earlier home; resolve redirects nothing for a user until this is called.
        sandboxUserHomes[userId] = homePath
    }

    /**
     * Sandbox session 디렉토리 등록 (userId + sessionId 단위).
     * 실제 쓰기 redirect 기본 위치로 사용.
     */
    fun registerSandboxSession(userId: String, sessionId: String, sessionPath: String) {
        // The "userId:sessionId" key format is shared with the lookups in resolve and
        // currentWorkspacePath. A session path alone, without a home, does not enable redirects.
        sandboxSessionPaths["$userId:$sessionId"] = sessionPath
    }

    /**
     * 더 이상 사용하지 않음: resolve(path, userId, sessionId) 호출부가
     * userId/sessionId 를 명시적으로 넘긴다.
     */
    @Deprecated("session isolation: use userId/sessionId parameters instead")
    var activeUserId: String? = null
    @Deprecated("session isolation: use userId/sessionId parameters instead")
    var activeSessionId: String? = null

    /**
     * 현재 workspace 경로 조회.
     * 우선순위: 명시된 sessionId > sandboxUserHomes[userId]
     */
    @JvmOverloads
    fun currentWorkspacePath(userId: String? = null, sessionId: String? = null): String? {
        // Without a userId there is no workspace, so ${SOLTEMEX_WORKSPACE} stays literal in
        // resolve.
        if (userId == null) return null
        if (sessionId != null) {
            val p = sandboxSessionPaths["$userId:$sessionId"]
            if (p != null) return p
        }
        return sandboxUserHomes[userId]
    }

    /**
     * 네이티브 경로만 동적 변환 (Windows→Unix, WSL↔Windows, ~/→홈, ${SOLTEMEX_WORKSPACE}→workspace)
     *
     * URI scheme(file: 등)은 네이티브 경로가 아니므로 scheme을 제거한 후 재해석한다.
     * bash 명령 등 전체 문자열 내 `/tmp/` 치환은 하지 않는다.
     *
     * `userId`, `sessionId` 파라미터로 session-scoped sandbox 경로 전달.
     */
    @JvmOverloads
    fun resolve(
        path: String,
        userId: String? = null,
        sessionId: String? = null
    ): String {
        // 0. ~/ → user.home 명시 확장
        val tildeExpanded = if (path.startsWith("~/") || path == "~") {
            // Only a leading "~/" or a bare "~" is expanded; a form like "~user/x" fails the
            // startsWith check and passes through unchanged.
            val home = System.getProperty("user.home")
            path.replaceFirst("~", home)
        } else path

        // 1. URI scheme 제거 → 재귀 호출
        val schemeMatch = URI_SCHEME_REGEX.matchEntire(tildeExpanded)
        if (schemeMatch != null) {
            val scheme = schemeMatch.groupValues[1]
            val rawBody = schemeMatch.groupValues[2]
            val body   = if (scheme.equals("file", ignoreCase = true) &&
                tildeExpanded.startsWith("$scheme:/") &&
                !Regex("""^[a-zA-Z]:.*""").matches(rawBody)) "/$rawBody" else rawBody
            println("[PATH-SCHEME] '$scheme:' 제거 → '$body' 로 재해석")
            // The stripped body goes through every step again, including workspace substitution
            // and sandbox redirect, with the same user and session.
            return resolve(body, userId, sessionId)  // 재귀
        }

        // 2. ${SOLTEMEX_WORKSPACE} 치환
        val ws = currentWorkspacePath(userId, sessionId)
        // Both the braced and bare forms are substituted. The session directory is used when one
        // is registered, else the user home.
        val wsExpanded = if (ws != null) {
            tildeExpanded
                .replace("\${SOLTEMEX_WORKSPACE}", ws)
                .replace("\$SOLTEMEX_WORKSPACE", ws)
        } else tildeExpanded

        // wsExpanded가 원본과 달라졌으면 workspace 치환이 발생 → 필요 시 부모 디렉토리 생성 후 반환
        if (wsExpanded != tildeExpanded) {
            // A substituted path skips the existence check, sandbox redirect and drive conversion.
            // A missing target only gets its parent directories created, so a following write can
            // succeed.
            val wsExists = try { File(wsExpanded).exists() } catch (_: Exception) { false }
            if (wsExists) return wsExpanded
            try { File(wsExpanded).parentFile?.mkdirs() } catch (_: Exception) {}
            return wsExpanded
        }

        // 3. 존재하는 파일만 통과 (mount-transparency)
        val exists = try { File(tildeExpanded).exists() } catch (_: Exception) { false }
        // Any path that already exists on this host is returned unchanged before redirect, so real
        // files and mount-backed paths are not rewritten.
        if (exists) return tildeExpanded

        // 4. Sandbox path redirect
        val sandboxHome = if (userId != null) sandboxUserHomes[userId] else null
        val sessionPath = if (userId != null && sessionId != null) sandboxSessionPaths["$userId:$sessionId"] else null
        if (sandboxHome != null) {
            val redirected = resolveSandboxPath(tildeExpanded, sandboxHome, sessionPath, userId)
            // A null result means resolveSandboxPath chose not to redirect, and conversion
            // continues below.
            if (redirected != null) return redirected
        }

        // 5. Windows drive 패턴 (/c/Users → C:/Users)
        val winNativeMatch = Regex("""^/([a-zA-Z])/(.*)""").matchEntire(tildeExpanded)
        // Only reached for paths that neither exist nor were redirected. Under WSL, /c/Users/a
        // becomes /mnt/c/Users/a; otherwise it becomes C:/Users/a.
        if (winNativeMatch != null) {
            val driveLetter = winNativeMatch.groupValues[1]
            val rest = winNativeMatch.groupValues[2]
            return if (IS_WSL) "/mnt/${driveLetter.lowercase()}/$rest"
            else "${driveLetter.uppercase()}:/$rest"
        }

        // 6. 이미 해당 환경에 맞으면 그대로
        if (!IS_WSL) return tildeExpanded

        // -- WSL/Linux: C:\\Users → /mnt/c/Users --
        val driveMatch = Regex("""^([a-zA-Z]):[/\\](.*)""").matchEntire(tildeExpanded)
        // Under WSL, C:\Users\a or C:/Users/a becomes /mnt/c/Users/a, with the backslashes in the
        // rest turned into slashes; other paths pass through.
        return if (driveMatch != null) {
            val driveLetter = driveMatch.groupValues[1].lowercase()
            "/mnt/$driveLetter/${driveMatch.groupValues[2].replace('\\', '/')}"
        } else tildeExpanded
    }

    /**
     * Sandbox path redirect.
     *
     * 받은 경로가 sandbox 밖이면 session 또는 home 으로 redirect.
     * - 데스크톱 모드(PlatformUtil.isDesktop()=true) 에서는 redirect 안 함 (null).
     * - sandbox 안 경로는 그대로 통과 (이중 격리 회피).
     *
     * 매칭 규칙:
     * 1. `mounts/{mountId 또는 label}/...` → 실제 마운트 경로
     * 2. Windows 절대경로 `C:/...` / `C:\...` → sandbox 외부 = 격리 (파일명만 유지)
     * 3. WSL mount `/mnt/c/...` → 외부 = 격리 (파일명만 유지)
     * 4. 기타 절대경로 `/...` (/tmp 제외) → redirect 안 함 (null)
     * 5. `/tmp/...` → session(또는 home) 안으로 redirect
     * 6. `tmp/`, `scripts/`, `projects/` prefix → sandbox home 안
     * 7. 그 외 상대경로(프로젝트명만 등) → session(또는 home) 기준으로 해석
     */
    private fun resolveSandboxPath(
        path: String,
        sandboxHome: String,
        sessionPath: String?,
        userId: String? = null
    ): String? {
        val isDesktop = PlatformUtil.isDesktop()
        // On a desktop host the sandbox is bypassed completely, and resolve goes on to drive
        // conversion.
        if (isDesktop) return null  // 데스크톱 모드에서는 redirect 안 함

        // Backslashes are normalized so Windows-style input meets the same rules. Steps 7 and 8
        // build their results from the raw sandboxHome and sessionPath rather than these copies.
        val normPath = path.replace('\\', '/')
        val normHome = sandboxHome.replace('\\', '/')
        val normSession = sessionPath?.replace('\\', '/')

        // 1. 이미 sandbox home 안이면 그대로
        if (normPath.startsWith(normHome)) return null

        // 2. 이미 session 안이면 그대로
        if (normSession != null && normPath.startsWith(normSession)) return null

        // 2.5 mounts/{logicalName}/... 하위 경로 → 실제 마운트 경로로 resolve
        // 에이전트가 file_write(path="./mounts/videos/output.md") 처럼 워크스페이스 내
        // 마운트 디렉토리 거쳐서 접근할 때 → 실제 마운트 경로(/Users/x/Videos/output.md) 로 redirect.
        if (userId != null) {
            val mounts = logicalMounts[userId]
            if (mounts != null && mounts.isNotEmpty()) {
                // With label proj-D pointing to drive-A and drive-A mapped to /data/d,
                // ./mounts/proj-D/a.md becomes /data/d/a.md, and mounts/proj-D alone becomes
                // /data/d. An unknown name falls through to the later rules.
                val rel = normPath.removePrefix("./")
                val match = Regex("""^mounts/([^/]+)(/.*)?$""").matchEntire(rel)
                if (match != null) {
                    // group(1) = label 또는 mountId. resolveMountAlias 가 label → mountId 정규화.
                    val label = match.groupValues[1]
                    val subPath = match.groupValues[2].removePrefix("/")
                    val resolvedKey = resolveMountAlias(userId, label)
                    val mountRoot = resolvedKey?.let { mounts[it] }
                    if (mountRoot != null) {
                        val target = if (subPath.isBlank()) mountRoot else "$mountRoot/$subPath"
                        // Parent directories are created so the caller can write to the target
                        // directly.
                        java.io.File(target).parentFile?.mkdirs()
                        val keyLabel = resolvedKey ?: label
                        println("[PATH-MOUNT] '$path' → '$target' (mount=$keyLabel)")
                        return target
                    }
                }
            }
        }

        // 3. Windows 절대경로 `C:/...` — sandbox 밖에서 왔으므로 session 안 혹은 home 안으로 격리.
        //    드라이브/풀경로는 버리고 파일명만 살린다.
        if (Regex("""^[A-Za-z]:/.*""").matches(normPath)) {
            val fileName = normPath.substringAfterLast('/')
            val baseDir = normSession ?: normHome
            val redirected = "$baseDir/$fileName"
            println("[PATH-REDIRECT] Windows absolute path '$path' → '$redirected' (sandbox 외부 → session 안 redirect)")
            try { java.io.File(redirected).parentFile?.mkdirs() } catch (_: Exception) {}
            return redirected
        }

        // 4. WSL mount `/mnt/[a-z]/...` — Windows 호환 경로, sandbox 외부로 간주
        if (normPath.startsWith("/mnt/") && normPath.length > 6 && normPath[5].isLetter() && normPath[6] == '/') {
            // A /mnt/<letter>/ path is flattened the same way, so /mnt/c/docs/a.txt becomes the
            // session or home directory plus /a.txt.
            val fileName = normPath.substringAfterLast('/')
            val baseDir = normSession ?: normHome
            val redirected = "$baseDir/$fileName"
            println("[PATH-REDIRECT] WSL mount path '$path' → '$redirected' (sandbox 외부 → session 안 redirect)")
            try { java.io.File(redirected).parentFile?.mkdirs() } catch (_: Exception) {}
            return redirected
        }

        // 5. 기타 절대경로 `/...` — redirect 하지 않음.
        //    단, /tmp 는 아래 별도 분기에서 처리.
        if (normPath.startsWith("/") && !normPath.startsWith("/tmp")) {
            // Other absolute Unix paths are left alone, and resolve falls back to the drive-letter
            // rules.
            return null
        }

        // 6. /tmp/ → session(또는 home) 안으로 redirect
        if (normPath.startsWith("/tmp/") || normPath.startsWith("/tmp\\")) {
            // Keeps the structure under /tmp: /tmp/x/y.log becomes /sb/u/sessions/s1/x/y.log, or
            // /sb/u/x/y.log without a session.
            val rel = normPath.removePrefix("/tmp/").removePrefix("/tmp\\")
            val baseDir = normSession ?: normHome
            val redirected = "$baseDir/$rel"
            println("[PATH-REDIRECT] '$path' → '$redirected' (/tmp → sandbox session)")
            java.io.File(redirected).parentFile?.mkdirs()
            return redirected
        }

        // 7. `tmp/`, `scripts/`, `projects/` 등 sandbox-relative prefix
        val rel = normPath.removePrefix("./")
        // These prefixes go to the home, never to the session: scripts/run.sh becomes
        // /sb/u/scripts/run.sh even when a session is registered.
        if (Regex("""^(tmp|scripts|projects)/""").containsMatchIn(rel)) {
            val redirected = "$sandboxHome/$rel"
            java.io.File(redirected).parentFile?.mkdirs()
            return redirected
        }

        // 8. 그 외 — 상대경로면 sandbox-relative 로 해석
        if (!rel.startsWith("/")) {
            // Remaining relative names anchor to the session, else the home, so notes.md becomes
            // /sb/u/sessions/s1/notes.md.
            val baseDir = sessionPath ?: sandboxHome
            val target = "$baseDir/$rel"
            // 파일이 존재하면 통과, 아니면 auto-create parent dir
            val exists = try { java.io.File(target).exists() } catch (_: Exception) { false }
            if (exists) return target
            try { java.io.File(target).parentFile?.mkdirs() } catch (_: Exception) {}
            return target
        }

        // Reached only by absolute paths that matched no rule above, such as /tmp without a
        // trailing slash or /tmpfoo.
        return null
    }
}
