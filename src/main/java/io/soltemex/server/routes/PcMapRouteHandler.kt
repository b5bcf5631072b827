package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Route handler that serves the PC map.
 *
 * Unauthorized calls get the auth challenge.
 */
internal class PcMapRouteHandler {

    /**
     * Responds with the loaded map. When no map is available yet, asks the disk scan for its
     * status on the IO dispatcher (which starts a scan when none is stored) and answers 404 with
     * NOT_READY.
     */
    public suspend fun invokeWithContext(
        context: PipelineContext<Unit, ApplicationCall>,
        unit: Unit,
    ) {
        val call = context.call
        if (!AccessGate.isAuthorized(call)) {
            AccessGate.sendAuthChallenge(call)
            return
        }
        // Loaded on the caller's dispatcher, and no failure from it is caught here.
        val map = PcFileLocator.loadMap()
        if (map == null) {
            // The result is discarded; the call waits for it, then still answers 404 without
            // reloading the map.
            withContext(Dispatchers.IO) {
                HostDiskScanner.status()
            }
            call.respond(HttpStatusCode.NotFound, ApiResponse.failure<Unit>(
                ApiError("NOT_READY", "PC map is being built by the disk scan")
            ))
            // Returning keeps the success response below from being sent as a second reply.
            return
        }
        call.respond(ApiResponse.success(map))
    }
}
