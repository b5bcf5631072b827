/*
 * Serves a file through a share-link token: the token from the path parameters is looked up in
 * SandboxRoutes.shareLinks, expired or unknown entries are dropped, and the file is resolved
 * inside the owner's home and sent with a one-hour public cache header. Every failed check ends
 * the call with a 404.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.util.pipeline.PipelineInterceptor
import java.nio.file.Files

/**
 * 공유 링크 다운로드 핸들러
 *
 * - 유효 토큰이면 파일 전송
 * - 만료/미존재 토큰이면 404
 */
val downloadInterceptor: PipelineInterceptor<Unit, ApplicationCall> = handler@{
    val token = call.parameters["token"]
    if (token == null) {
        call.respond(HttpStatusCode.NotFound)
        return@handler
    }

    val link = SandboxRoutes.shareLinks[token]
    // A link stays valid up to and including the millisecond in expiresAt.
    if (link == null || System.currentTimeMillis() > link.expiresAt) {
        // 만료된 토큰은 즉시 제거
        SandboxRoutes.shareLinks.remove(token)
        call.respond(HttpStatusCode.NotFound, "Link expired or not found")
        return@handler
    }

    val userHome = SandboxRoutes.findOrCreateUserHome(link.userId, link.sessionId)
    if (userHome == null) {
        call.respond(HttpStatusCode.NotFound, "Content not found")
        return@handler
    }

    // 사용자 홈 밖으로 벗어나는 경로는 거부
    val resolved = userHome.path.resolve(link.filePath).normalize()
    // Path.startsWith compares whole name elements, so with home /h/u a filePath of "../v/x"
    // normalizes to /h/v/x and is refused; directories are refused too.
    if (!resolved.startsWith(userHome.path) || !Files.isRegularFile(resolved)) {
        call.respond(HttpStatusCode.NotFound, "File not found")
        return@handler
    }

    // 1시간 캐시 허용
    call.response.header(HttpHeaders.CacheControl, "public, max-age=3600")
    call.respondFile(resolved.toFile())
}
