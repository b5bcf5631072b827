/*
 * Installs one of three CORS behaviours on the Ktor application: the CORS plugin limited to the
 * desktop webview's local hosts, a hand-written interceptor that echoes any Origin outside
 * production, or the CORS plugin restricted to hosts from the environment. The branch is chosen
 * through isDesktop(), so the edition must be initialized first; otherwise getEdition() falls back
 * to DESKTOP and the desktop branch is taken.
 */
package io.soltemex.server.config

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.plugins.cors.routing.CORS
import io.ktor.server.response.respond

/**
 * CORS 설정 — Edition별 분기
 *
 * Desktop:    allowHost(tauri.localhost, localhost)
 * Production: CORS_ALLOWED_HOSTS 화이트리스트
 * Dev:        수동 CORS 헤더 (모든 origin 허용)
 */
fun configureCors(application: Application) {
    val desktop = isDesktop()
    val env = System.getenv("SOLTEMEX_ENV")
    println("[CORS] isDesktop=$desktop SOLTEMEX_ENV=$env")

    if (desktop) {
        application.install(CORS) {
            allowMethod(HttpMethod.Options)
            allowMethod(HttpMethod.Get)
            allowMethod(HttpMethod.Post)
            allowMethod(HttpMethod.Put)
            allowMethod(HttpMethod.Delete)
            allowMethod(HttpMethod.Patch)

            allowHeader(HttpHeaders.Authorization)
            allowHeader(HttpHeaders.ContentType)
            allowHeader(HttpHeaders.Accept)
            allowHeader("X-API-Key")
            // The launch header must be listed, or preflight would stop the webview from sending
            // the secret that DesktopGuard2 checks.
            allowHeader(DesktopGuard2.LAUNCH_HEADER)

            allowCredentials = true

            allowHost("tauri.localhost", schemes = listOf("http", "https"))
            allowHost("localhost", schemes = listOf("http"))
        }
        println("[CORS] Desktop mode: localhost + tauri.localhost only")
    } else if (env != "production") {
        // Runs in the Plugins phase, ahead of routing, so calls get the headers before any route
        // handles them.
        application.intercept(ApplicationCallPipeline.ApplicationPhase.Plugins) {
            val origin = call.request.headers[HttpHeaders.Origin]
            if (origin != null) {
                // Reflects the caller's own Origin back, so every origin passes; a request without
                // an Origin header gets no CORS headers.
                call.response.headers.append(HttpHeaders.AccessControlAllowOrigin, origin)
                call.response.headers.append(HttpHeaders.AccessControlAllowMethods, "GET, POST, PUT, DELETE, PATCH, OPTIONS")
                call.response.headers.append(HttpHeaders.AccessControlAllowHeaders, "Authorization, Content-Type, Accept, X-API-Key")
                call.response.headers.append(HttpHeaders.AccessControlMaxAge, "86400")
            }
            if (call.request.local.method == HttpMethod.Options) {
                call.respond(HttpStatusCode.OK)
                // finish() ends the pipeline after the 200, so preflight requests never reach the
                // routes.
                finish()
            }
        }
        println("[CORS] Dev mode: manual CORS (all origins allowed)")
    } else {
        application.install(CORS) {
            allowMethod(HttpMethod.Options)
            allowMethod(HttpMethod.Get)
            allowMethod(HttpMethod.Post)
            allowMethod(HttpMethod.Put)
            allowMethod(HttpMethod.Delete)
            allowMethod(HttpMethod.Patch)

            allowHeader(HttpHeaders.Authorization)
            allowHeader(HttpHeaders.ContentType)
            allowHeader(HttpHeaders.Accept)
            allowHeader("X-API-Key")

            allowCredentials = true

            // An unset variable gives an empty list and no host is allowed; "a.com, b.com" splits
            // into "a.com" and " b.com", and trim() drops the space.
            val hosts = System.getenv("CORS_ALLOWED_HOSTS")?.split(",") ?: emptyList()
            hosts.forEach { allowHost(it.trim()) }
            println("[CORS] Production mode: allowedHosts=$hosts")
        }
    }
}
