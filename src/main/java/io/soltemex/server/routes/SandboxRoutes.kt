/*
 * Serves a session's sandbox files over HTTP (delete, download and browse) and adds a share-token
 * landing route. Every session route follows the same path: the session id gives an owner through
 * sessionOwner, ensureSandbox finds or creates that owner's home, and resolveFilePath maps the
 * client's path onto a real Path, or onto null, which becomes 403. Browse turns paths into
 * SandboxFileEntry values relative to the sandbox root through fileEntry and humanSize. Delete
 * goes through deleteSandboxPath and attemptDelete, which report failure as a text reason instead
 * of throwing. Share tokens live in the process-wide shareTokenStore, which SandboxRoutes also
 * exposes to other routes.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.execution.PathResolver
import io.soltemex.sandbox.SandboxInfo
import io.soltemex.server.registry.SoltemexRegistry
import io.soltemex.util.PlatformUtil
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import org.slf4j.LoggerFactory

/**
 * The session file routes under /api/v2/sessions/{id}/files and the share landing page
 * (/share/{token}), with the helpers other routes use: the share links, the user's sandbox home
 * and the resolution of a path inside a session's sandbox.
 */
object SandboxRoutes {
    /**
     * The getter returns the very same map instance as shareTokenStore, so entries added through
     * it are seen by the /share/{token} route.
     */
    val shareLinks: ConcurrentHashMap<String, ShareEntry> get() = shareTokenStore

    fun findOrCreateUserHome(userId: String, sessionId: String): SandboxInfo = ensureSandbox(userId, sessionId)

    /**
     * Applies the same resolution rules as the file routes, including null for paths outside the
     * allowed bounds.
     */
    fun resolveSessionPath(sandbox: SandboxInfo, sessionId: String, relativePath: String): Path? =
        resolveFilePath(sandbox, sessionId, relativePath)

    fun registerSessionRoutes(route: Route) = route.sandboxRoutes()

    fun registerShareRoutes(route: Route) = route.shareRoutes()
}

/**
 * 임시 공유 토큰 저장소
 */
internal val shareTokenStore = ConcurrentHashMap<String, ShareEntry>()

/**
 * Returns the user's existing home when there is one; otherwise it looks the session up, checks
 * the home again, and only then creates a home for this user and session.
 */
private fun ensureSandbox(userId: String, sessionId: String): SandboxInfo {
    return SoltemexRegistry.sandboxManager.getUserHome(userId)
        ?: run {
            SoltemexRegistry.sessionManager.getSession(sessionId)
            SoltemexRegistry.sandboxManager.getUserHome(userId)
                ?: SoltemexRegistry.sandboxManager.getOrCreateUserHome(userId, sessionId)
        }
}

/** The user a session belongs to, or null when there is no such session. */
private fun sessionOwner(sessionId: String): String? =
    SoltemexRegistry.sessionManager.getSessionInfo(sessionId)?.userId
        ?: SoltemexRegistry.sessionManager.getSession(sessionId)?.let { it.userId?.toString() ?: "local" }

/** Body of POST /sessions/{id}/files/delete. */
@Serializable
data class SandboxFileDeleteRequest(val path: String)

/** A sandbox path with, for a folder, what it holds (at most 200 entries). */
@Serializable
data class SandboxFileDetailResponse(
    val self: SandboxFileEntry,
    val children: List<SandboxFileEntry>,
    val totalChildren: Int,
)

/**
 * Resolve a file path within the sandbox for a specific session.
 * Priority: permanent area (tmp/scripts/projects) → existing session file → existing user home file
 * → session dir → user home root. Paths under sessions/ resolve against the user home only.
 * Returns null if path is outside allowed bounds.
 */
private fun resolveFilePath(sandbox: SandboxInfo, sessionId: String, relativePath: String): Path? {
    /**
     * Example: "\\docs\\a.txt" becomes "docs/a.txt", so Windows separators and a leading slash are
     * accepted.
     */
    val cleanRelative = relativePath.replace("\\", "/").removePrefix("/")
    /**
     * An empty path, a blank path or "/" means the sandbox root itself.
     */
    if (cleanRelative.isBlank()) return sandbox.path

    // Desktop only: allow absolute paths directly
    if (PlatformUtil.isDesktop()) {
        val rawPath = relativePath.replace("\\", "/")
        // Matches both "/x" and drive-letter forms like "C:/x". Such paths are returned normalized
        // and skip every mount and sandbox rule below.
        val isAbsolute = rawPath.startsWith("/") || rawPath.matches(Regex("^[A-Za-z]:/.*"))
        if (isAbsolute) {
            return Path.of(rawPath).toAbsolutePath().normalize()
        }
    }

    // 마운트 경로: mounts/{name}/... → 실제 호스트 경로로 resolve
    val mountMatch = Regex("^mounts/([^/]+)(/.*)?$").matchEntire(cleanRelative)
    /**
     * Example: "mounts/data/a/b" gives name "data" and subPath "a/b", while "mounts/data" leaves
     * subPath empty and resolves to the mount base itself.
     */
    if (mountMatch != null) {
        val mountNameOrLabel = mountMatch.groupValues[1]
        val subPath = mountMatch.groupValues[2].removePrefix("/")

        val mounts = PathResolver.getMounts(sandbox.userId)
        val resolvedId = PathResolver.resolveMountAlias(sandbox.userId, mountNameOrLabel)
        // The segment may be a mount id or an alias. resolveMountAlias turns it into the key for
        // the user's mount map, and an unknown name ends in null.
        val realBase = resolvedId?.let { mounts[it] }
            ?: return null  // mount not found / removed / not accessible

        val resolved = if (subPath.isBlank()) Path.of(realBase)
                       else Path.of(realBase).resolve(subPath)
        val normalized = resolved.toAbsolutePath().normalize()

        // Boundary check: must stay within mounted directory
        val baseNormalized = Path.of(realBase).toAbsolutePath().normalize()
        // Because normalization comes first, "mounts/data/../../etc" collapses to a path above the
        // mount base and is refused here.
        if (!normalized.startsWith(baseNormalized)) return null

        return normalized
    }

    val sessionDir = sandbox.path.resolve("sessions").resolve(sessionId)
    /**
     * Both candidates are normalized before the startsWith checks, so ".." is applied before
     * bounds are judged. For example, "../x" becomes home/sessions/x, which lies outside
     * sessionDir, and home/../x, which lies outside the home, so it ends in null.
     */
    val sessionCandidate = sessionDir.resolve(cleanRelative).normalize()
    val sandboxCandidate = sandbox.path.resolve(cleanRelative).normalize()

    val sessionAllowed = sessionCandidate.startsWith(sessionDir)
    val sandboxAllowed = sandboxCandidate.startsWith(sandbox.path)

    // Explicit sessions/ paths resolve against the user home only
    if (cleanRelative == "sessions" || cleanRelative.startsWith("sessions/")) {
        // So "sessions/other/f" reaches another folder under the same home and is never nested
        // inside the current session's folder.
        return if (sandboxAllowed) sandboxCandidate else null
    }

    // Permanent area pattern: tmp/, scripts/, projects/
    val isPermanentPath = Regex("^(tmp|scripts|projects)(/|$)").containsMatchIn(cleanRelative)

    /**
     * The permanent pattern matches "tmp" and "tmp/a" but not "tmpfile". Order matters here. A new
     * "notes.txt" that exists nowhere falls to case 4 and lands in sessions/{id}/notes.txt. A home
     * file of that name is picked only when the session copy is absent.
     */
    return when {
        // 1. Explicit permanent area paths
        isPermanentPath && sandboxAllowed -> sandboxCandidate
        // 2. Session directory: exists
        sessionAllowed && Files.exists(sessionCandidate) -> sessionCandidate
        // 3. User home: exists
        sandboxAllowed && Files.exists(sandboxCandidate) -> sandboxCandidate
        // 4. Nothing exists → default to session directory for new files
        sessionAllowed -> sessionCandidate
        // This case is reached only when the session candidate escaped its folder but the home
        // candidate stayed inside the home.
        sandboxAllowed -> sandboxCandidate
        else -> null
    }
}

fun Route.sandboxRoutes() {
    // Each handler repeats the same checks: a missing id gives 400, an unknown session gives 404,
    // and a path that resolveFilePath refuses gives 403.
    route("/sessions/{id}") {

        // POST /sessions/{id}/files/delete — body(path) 기반 삭제 (경로에 / 포함 파일 지원)
        post("/files/delete") {
            val sessionId = call.parameters["id"]
                ?: return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "id required"))
            // sessionOwner prefers the session info's userId, then the session's own userId as
            // text, and uses "local" when a session exists without one.
            val owner = sessionOwner(sessionId)
                ?: return@post call.respond(HttpStatusCode.NotFound, mapOf("error" to "Session not found"))
            val sandbox = ensureSandbox(owner, sessionId)
            // The path comes in the JSON body rather than the URL, so names containing "/" arrive
            // intact.
            val body = call.receive<SandboxFileDeleteRequest>()

            val target = resolveFilePath(sandbox, sessionId, body.path)
                ?: return@post call.respond(HttpStatusCode.Forbidden, mapOf("error" to "Invalid path"))

            if (!Files.exists(target)) {
                return@post call.respond(HttpStatusCode.NotFound, mapOf("error" to "Not found: ${body.path}"))
            }
            // Folders are refused, so this route only ever deletes single files.
            if (Files.isDirectory(target)) {
                return@post call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Path is a directory: ${body.path}"))
            }

            // A non-null result is the failure text, which goes back to the client as "reason"
            // with status 500.
            val deleteError = deleteSandboxPath(target)
            if (deleteError != null) {
                return@post call.respond(HttpStatusCode.InternalServerError, mapOf(
                    "error" to "Failed to delete: ${body.path}",
                    "reason" to deleteError
                ))
            }
            call.respond(HttpStatusCode.OK, mapOf("deleted" to body.path))
        }

        // GET /sessions/{id}/files/download?path=... — 바이너리 파일 다운로드 (세션 메뉴용)
        get("/files/download") {
            val sessionId = call.parameters["id"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "id required"))
            val owner = sessionOwner(sessionId)
                ?: return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "Session not found"))
            val sandbox = ensureSandbox(owner, sessionId)
            val path = call.request.queryParameters["path"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "'path' query parameter required"))

            val target = resolveFilePath(sandbox, sessionId, path)
                ?: return@get call.respond(HttpStatusCode.Forbidden, mapOf("error" to "Invalid path"))

            if (!Files.exists(target)) {
                return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "File not found: $path"))
            }
            if (Files.isDirectory(target)) {
                return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "Path is a directory: $path"))
            }

            // The attachment file name is the last path segment, so the client saves the response
            // as a download.
            call.response.header(
                HttpHeaders.ContentDisposition,
                ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, target.fileName.toString()).toString()
            )
            call.respondFile(target.toFile())
        }

        // GET /sessions/{id}/files/browse — 폴더 정보 + 파일 목록 (상세)
        get("/files/browse") {
            val sessionId = call.parameters["id"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "id required"))
            val owner = sessionOwner(sessionId)
                ?: return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "Session not found"))
            val sandbox = ensureSandbox(owner, sessionId)
            // A missing path parameter means the sandbox root, because an empty path resolves to
            // sandbox.path.
            val relativePath = call.request.queryParameters["path"] ?: ""

            val target = resolveFilePath(sandbox, sessionId, relativePath)
                ?: return@get call.respond(HttpStatusCode.Forbidden, mapOf("error" to "Invalid path"))

            if (!Files.exists(target)) {
                return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "Path not found: $relativePath"))
            }

            val entry = fileEntry(sandbox.path, target)
            // Files.walk visits all descendants at every depth, not only direct children. The
            // whole stream is sorted by file name before the 200 limit is applied, so
            // totalChildren never exceeds 200. For a plain file, the list holds only the entry
            // itself.
            val children = if (entry.isDirectory) {
                // 디렉토리: 폴더 자체 정보 + 내부 파일 목록
                Files.walk(target).use { stream ->
                    stream
                        .filter { it != target }
                        .map { fileEntry(sandbox.path, it) }
                        .sorted { a, b -> a.name.compareTo(b.name) }
                        .limit(200)
                        .toList()
                }
            } else {
                // 파일: 자기 자신만
                listOf(entry)
            }

            call.respond(SandboxFileDetailResponse(
                self = entry,
                children = children,
                totalChildren = children.size
            ))
        }
    }
}

/** 삭제 — 실패하면 오류 설명 반환, 성공이면 null */
private fun deleteSandboxPath(target: Path): String? {
    // A first try that succeeds returns null at once. The retry runs only for file system errors.
    val err = attemptDelete(target) ?: return null

    // fallback: 읽기 전용 속성 해제 후 재시도
    if (err is AccessDeniedException || err is FileSystemException) {
        try {
            // Sets every file and folder writable, bottom-up, before the retry. Errors in this
            // step are ignored, because the retry reports whatever still fails.
            target.toFile().walkBottomUp().forEach { it.setWritable(true) }
        } catch (_: Throwable) {}
        val retry = attemptDelete(target) ?: return null
        LoggerFactory.getLogger("SandboxRoutes")
            .warn("delete failed: {} — {}", target, retry.toString())
        // The reason is the class name followed by the file system reason or the message, e.g.
        // "FileSystemException: some files could not be deleted".
        val reason = (retry as? FileSystemException)?.reason ?: retry.message
        return "${retry::class.simpleName}${if (reason != null) ": $reason" else ""}"
    }

    // Any other error gets no retry and is described the same way.
    LoggerFactory.getLogger("SandboxRoutes")
        .warn("delete failed: {} — {}", target, err.toString())
    val reason = (err as? FileSystemException)?.reason ?: err.message
    return "${err::class.simpleName}${if (reason != null) ": $reason" else ""}"
}

/** 삭제 시도 — 실패하면 Throwable 반환, 성공이면 null */
private fun attemptDelete(target: Path): Throwable? {
    // The error is returned instead of thrown, so deleteSandboxPath can decide whether to retry.
    return try {
        if (Files.isDirectory(target)) {
            val deleted = target.toFile().deleteRecursively()
            // deleteRecursively reports failure only as false, so it is turned into a
            // FileSystemException that carries a reason.
            if (!deleted) throw FileSystemException(target.toString(), null, "some files could not be deleted")
        } else {
            Files.delete(target)
        }
        null // 성공
    } catch (e: Throwable) {
        e
    }
}

private fun fileEntry(sandboxRoot: Path, file: Path): SandboxFileEntry {
    // Backslashes become "/" so clients see the same path form on every platform.
    val relPath = sandboxRoot.relativize(file).toString().replace('\\', '/')
    // Directories and other non-regular files report size 0.
    val sz = if (Files.isRegularFile(file)) Files.size(file) else 0L
    return SandboxFileEntry(
        name = file.fileName.toString(),
        path = relPath,
        size = sz,
        sizeHuman = humanSize(sz),
        isDirectory = Files.isDirectory(file),
        modified = try {
            // Gives ISO-8601 instant text, and falls back to an empty string when the time cannot
            // be read.
            Files.getLastModifiedTime(file).toInstant().toString()
        } catch (_: Exception) { "" }
    )
}

/**
 * Binary units with one decimal place: 1023 gives "1023 B" and 1536 gives "1.5 KB". String.format
 * uses the default locale for the decimal separator.
 */
private fun humanSize(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
    bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    else -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
}

fun Route.shareRoutes() {
    get("/share/{token}") {
        val token = call.parameters["token"]
            ?: return@get call.respond(HttpStatusCode.BadRequest, mapOf("error" to "token required"))
        val entry = shareTokenStore[token]
        // expiresAt is compared in epoch milliseconds. An expired token is removed on access and
        // answered like an unknown one, and removing a token that is absent does nothing.
        if (entry == null || entry.expiresAt < System.currentTimeMillis()) {
            shareTokenStore.remove(token)
            return@get call.respond(HttpStatusCode.NotFound, mapOf("error" to "Share link not found or expired"))
        }
        // A valid token is passed on, with the current call context, to downloadInterceptor.
        downloadInterceptor(this, Unit)
    }
}
