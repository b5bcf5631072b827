package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Route handler that reports the host disk scan status.
 *
 * Unauthorized calls get the auth challenge. Any failure while reading or
 * sending the status is handed to [AccessGate.sendFailure].
 */
internal class StatusRouteHandler {

    /**
     * Reads the scan status on the IO dispatcher and responds with it.
     */
    public suspend fun invokeWithContext(
        context: PipelineContext<Unit, ApplicationCall>,
        unit: Unit,
    ) {
        val call = context.call
        // Checked first, so unauthorized callers never trigger a status read.
        if (!AccessGate.isAuthorized(call)) {
            AccessGate.sendAuthChallenge(call)
            return
        }
        try {
            // The status read runs on the IO dispatcher, off the request's own dispatcher.
            val status = withContext(Dispatchers.IO) {
                HostDiskScanner.status()
            }
            // Sending is inside the try, so a failed respond also goes to sendFailure.
            call.respond(ApiResponse.success(status))
        } catch (e: Throwable) {
            AccessGate.sendFailure(call, e)
        }
    }
}
