/*
 * Answers a GET with the host's process list under an "items" key, only after AccessGate
 * authorizes the call.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun Route.hostExeListApi() {
    get {
        // return@get ends the handler after rejecting, so no listing is sent.
        if (!AccessGate.isAuthorized(call)) {
            AccessGate.rejectUnauthorized(call); return@get
        }
        try {
            // The listing runs on the IO dispatcher rather than the request's own.
            val items = withContext(Dispatchers.IO) { ProcessInspector.listProcesses() }
            call.respond(ApiResponse.success(mapOf("items" to items)))
        } catch (e: Throwable) {
            AccessGate.rejectWithError(call, e)
        }
    }
}
