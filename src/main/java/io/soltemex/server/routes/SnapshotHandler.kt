/*
 * Answers an authorized GET with one HostProcessSampler sample, and passes any thrown error to
 * AccessGate.rejectWithError.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.server.dto.common.ApiResponse

fun Route.snapshotApi() {
    get {
        if (!AccessGate.isAuthorized(call)) {
            AccessGate.rejectUnauthorized(call); return@get
        }
        try {
            // The sample is taken on the request's own dispatcher.
            call.respond(ApiResponse.success(HostProcessSampler.sample()))
        } catch (e: Throwable) {
            AccessGate.rejectWithError(call, e)
        }
    }
}
