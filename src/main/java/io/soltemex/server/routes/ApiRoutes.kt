/*
 * Registers the desktop host-tool HTTP endpoints on a Ktor Route. Some paths hand the call to
 * separate handler or route classes, while disk clean, startup delete, disk overview and disk
 * rescan are handled inline here. Each inline handler first asks AccessGate whether the call may
 * proceed and returns early if not. It then does the host work, mostly on Dispatchers.IO, and
 * wraps the result in ApiResponse.success. Where a handler uses try, any thrown error, including a
 * bad request body, goes to AccessGate.respondError.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.util.PlatformUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The host tools of the desktop app (processes, startup items, disk, PC map, file search, explain).
 * Each handler lets a call through [AccessGate] only in the desktop app or for an administrator.
 */
object ApiRoutes {
    /**
     * This is a member extension of the object, so it can only be called where ApiRoutes is in
     * scope, for example inside with(ApiRoutes). Its paths are relative to the Route it is called
     * on.
     */
    fun Route.registerRoutes() {

        route("/processes") { snapshotApi() }
        route("/processes/info") { hostExeListApi() }

        post("/processes/kill") { with(ProcessKillRoute()) { handle() } }

        post("/disk/clean") {
            if (!AccessGate.isAuthorized(call)) {
                AccessGate.rejectUnauthorized(call); return@post
            }
            // Disk cleaning is only available on desktop hosts
            if (!PlatformUtil.isDesktop()) {
                // Answers 403 with code NOT_DESKTOP, which a client can tell apart from the reply
                // to an authorization failure.
                call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(ApiError("NOT_DESKTOP", "Disk cleaning works only in the desktop app")))
                return@post
            }
            try {
                // A body that cannot be deserialized into HostDiskCleanRequest throws here and is
                // answered by the catch block below.
                val request = call.receive<HostDiskCleanRequest>()
                // The cleaning runs on the IO dispatcher, so blocking filesystem work does not
                // hold the request's dispatcher.
                val result = withContext(Dispatchers.IO) {
                    HostDiskCleaner.clean(request)
                }
                call.respond(ApiResponse.success(result))
            } catch (e: Throwable) {
                AccessGate.respondError(call, e)
            }
        }

        get("/startup") { ListHostStartupItemsHandler().runSuspend(call, Unit) }
        post("/startup/toggle") { UpdateHostStartupItemHandler().runSuspend(call, Unit) }
        post("/startup/delete") {
            if (!AccessGate.isAuthorized(call)) {
                AccessGate.challenge(call); return@post
            }
            try {
                // Takes the content of the top-level "id" field, for example {"id":"abc"} gives
                // abc. A missing key or an object value gives null, which the next check rejects
                // with 400.
                val id = (call.receive<JsonObject>()["id"] as? JsonPrimitive)?.content
                if (id.isNullOrBlank()) {
                    call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "id required")))
                    return@post
                }
                // The item's definition (and a folder item's file) is backed up before removal.
                val backupDir = withContext(Dispatchers.IO) { RemoveHostStartupItemTask(id).runSuspend(this) }
                // Echoes the removed id together with whatever location the task returned for the
                // backup.
                call.respond(ApiResponse.success(mapOf("removed" to id, "backup" to backupDir)))
            } catch (e: Throwable) {
                AccessGate.respondError(call, e)
            }
        }

        get("/disk") {
            if (!AccessGate.isAuthorized(call)) {
                AccessGate.challenge(call); return@get
            }
            try {
                // The overview is computed on the IO dispatcher and sent back unchanged inside the
                // success envelope.
                call.respond(ApiResponse.success(withContext(Dispatchers.IO) { HostDiskScanner.overview() }))
            } catch (e: Throwable) {
                AccessGate.respondError(call, e)
            }
        }
        get("/disk/scan") { StatusRouteHandler().invokeWithContext(this, Unit) }
        post("/disk/scan") {
            if (!AccessGate.isAuthorized(call)) {
                AccessGate.challenge(call); return@post
            }
            // GET /disk/scan is served by a handler, while this POST starts a rescan and returns
            // its result directly.
            call.respond(ApiResponse.success(HostDiskScanner.rescan()))
        }

        get("/pc-map") { PcMapRouteHandler().invokeWithContext(this, Unit) }

        get("/files/find") { SearchHitsHandler.runPipeline(this, Unit) }

        post("/explain") { with(HostExplainRoute()) { handle() } }
    }
}
