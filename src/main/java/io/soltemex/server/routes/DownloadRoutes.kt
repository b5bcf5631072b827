/*
 * Registers GET /files/download, which hands each call to FileDownloadHandler.createAndInvoke.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.get

/**
 * 다운로드 라우트
 *
 * GET /files/download - 파일 다운로드 (?id=세션&path=경로&token=JWT, 또는 Authorization: Bearer)
 */
fun Route.defineDownloadRoutes() {
    authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
    }
    get("/files/download") {
        // The with block makes FileDownloadHandler the receiver, so createAndInvoke resolves
        // against it.
        with(FileDownloadHandler) { createAndInvoke(call) }
    }
}
