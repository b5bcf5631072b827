/*
 * Serves a catalog of published HTML entries over HTTP, backed by a GalleryStore opened under the
 * sandbox root. Listing, metadata and raw HTML are open to anyone. Publishing and deletion require
 * JWT or API-key authentication, whichever succeeds first. Publishing reads an HTML file from the
 * caller's own session folder and stores its text under a fresh short ID. Each handler first opens
 * the store and answers 503 if that fails, then checks parameters and ownership before calling the
 * store.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.governor.aia.GalleryStore
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import java.util.UUID

/**
 * Gallery — published HTML artifact catalog
 *
 * Public:
 *   GET  /gallery           List published entries
 *   GET  /gallery/{id}      Single entry metadata
 *   GET  /gallery/{id}/html Serve HTML content
 *
 * Protected:
 *   POST /gallery/publish   Publish from HOME
 *   DELETE /gallery/{id}    Remove entry
 */
object GalleryRoutes {
    fun register(route: Route) = route.galleryRoutes()
}

private fun Route.galleryRoutes() {
    route("/gallery") {

        // 공개: GET /gallery — 카탈로그 조회
        get {
            // Every handler opens its own store through getGallery, so no store object is kept
            // between requests here.
            val gallery = getGallery()
            if (gallery == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.failure<Unit>(ApiError("SERVICE_UNAVAILABLE", "Gallery not available")))
                return@get
            }

            // Only a missing or non-numeric value falls back, so "?limit=abc" gives 20, while any
            // parsed integer is passed to the store unchanged.
            val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 20
            val offset = call.request.queryParameters["offset"]?.toIntOrNull() ?: 0
            val entries = gallery.getPublishedEntries(limit, offset)
            call.respond(ApiResponse.success(entries))
        }

        // 공개: GET /gallery/{id} — 엔트리 메타데이터
        get("/{id}") {
            val gallery = getGallery()
            if (gallery == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.failure<Unit>(ApiError("SERVICE_UNAVAILABLE", "Gallery not available")))
                return@get
            }

            val id = call.parameters["id"] ?: run {
                call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("MISSING_ID", "Gallery entry ID required")))
                return@get
            }

            val entry = gallery.findPublishedEntry(id)
            if (entry == null) {
                call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(ApiError("NOT_FOUND", "Gallery entry not found")))
                return@get
            }

            call.respond(ApiResponse.success(entry))
        }

        // 공개: GET /gallery/{id}/html — HTML 콘텐츠 서빙
        get("/{id}/html") {
            // Unlike the JSON routes, errors here are bare strings rather than an ApiResponse
            // envelope, so clients get either raw HTML or a plain message.
            val gallery = getGallery()
            if (gallery == null) {
                call.respond(HttpStatusCode.ServiceUnavailable, "Gallery not available")
                return@get
            }

            val id = call.parameters["id"] ?: run {
                call.respond(HttpStatusCode.BadRequest, "Missing ID")
                return@get
            }

            val html = gallery.readHtml(id)
            if (html == null) {
                call.respond(HttpStatusCode.NotFound, "Not found")
                return@get
            }

            // The stored text is sent unchanged as text/html, so a browser renders the published
            // markup directly.
            call.respondText(html, ContentType.Text.Html)
        }

        // 보호: 로그인 필요
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {

            // POST /gallery/publish — HOME에서 갤러리에 발행
            post("/publish") {
                val gallery = getGallery()
                if (gallery == null) {
                    call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.failure<Unit>(ApiError("SERVICE_UNAVAILABLE", "Gallery not available")))
                    return@post
                }

                // The body is parsed before any identity check, and receive throws if title,
                // sessionId or fileName is absent.
                val req = call.receive<GalleryPublishRequest>()

                val sandboxManager = ServiceRegistry.sandboxManager
                // The principal comes from whichever provider accepted the request; a request
                // without a UserPrincipal gets 401.
                val principal = call.authentication.principal<UserPrincipal>()
                val userId = principal?.userId ?: run {
                    call.respond(HttpStatusCode.Unauthorized, ApiResponse.failure<Unit>(ApiError("UNAUTHORIZED", "login required")))
                    return@post
                }

                // 세션 소유권 확인
                if (!ServiceRegistry.sessionStore().isOwner(userId, req.sessionId)) {
                    // A session the caller does not own gets the same 404 and message as a missing
                    // file, so the reply does not show whether another user's session exists.
                    call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(ApiError("FILE_NOT_FOUND", "Source HTML file not found")))
                    return@post
                }

                // Home directories sit at <sandboxRoot>/home/<userId>; without one there is
                // nothing to publish.
                val homeDir = sandboxManager.sandboxRoot.resolve("home").resolve(userId).toFile()
                if (!homeDir.isDirectory) {
                    call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(ApiError("FILE_NOT_FOUND", "Source HTML file not found")))
                    return@post
                }

                // Canonicalizing resolves ".." segments and symlinks before the containment test
                // below.
                val sessionDir = homeDir.resolve("sessions").resolve(req.sessionId).canonicalFile
                val sourceFile = sessionDir.resolve(req.fileName).canonicalFile
                // Path.startsWith compares whole name components, so a fileName of
                // "../other/page.html" canonicalizes outside sessionDir and gets 404, as does a
                // name that stays inside but does not exist.
                if (!sourceFile.toPath().startsWith(sessionDir.toPath()) || !sourceFile.exists()) {
                    call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(ApiError("FILE_NOT_FOUND", "Source HTML file not found")))
                    return@post
                }

                // The ID is the first 12 characters of a random UUID string: 8 hex digits, a
                // hyphen and 3 more.
                val entryId = UUID.randomUUID().toString().take(12)
                // The whole file is read into memory as UTF-8 text and stored with the caller as
                // owner; the returned entry is sent back with 201 Created.
                val entry = gallery.addEntry(
                    entryId,
                    req.title,
                    sourceFile.readText(),
                    req.description,
                    req.type,
                    req.tags,
                    userId,
                )

                call.respond(HttpStatusCode.Created, ApiResponse.success(entry))
            }

            // DELETE /gallery/{id} — 갤러리에서 제거
            delete("/{id}") {
                val gallery = getGallery()
                if (gallery == null) {
                    call.respond(HttpStatusCode.ServiceUnavailable, ApiResponse.failure<Unit>(ApiError("SERVICE_UNAVAILABLE", "Gallery not available")))
                    return@delete
                }

                val id = call.parameters["id"] ?: run {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("MISSING_ID", "Gallery entry ID required")))
                    return@delete
                }

                // 발행자와 관리자만 제거 (발행자가 기록되지 않은 엔트리는 관리자만)
                val principal = call.authentication.principal<UserPrincipal>()!!
                val entry = gallery.findPublishedEntry(id)
                // The ownership test runs only when the published lookup finds the entry; the
                // caller passes if their userId equals ownerId or their roles contain "admin".
                if (entry != null && entry.ownerId != principal.userId && "admin" !in principal.roles) {
                    call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("FORBIDDEN", "Only the publisher or an admin removes this entry")))
                    return@delete
                }

                gallery.removeEntry(id)
                call.respond(ApiResponse.success(mapOf("deleted" to id)))
            }
        }
    }
}

// Gallery lives under the sandbox root; null when it cannot be opened.
private fun getGallery(): GalleryStore? {
    // A new store is built at <sandboxRoot>/gallery on each call; any exception from resolving the
    // path or constructing it becomes null, which the handlers turn into 503.
    return try {
        val galleryRoot = ServiceRegistry.sandboxManager.sandboxRoot.resolve("gallery")
        GalleryStore(galleryRoot)
    } catch (e: Exception) {
        null
    }
}
