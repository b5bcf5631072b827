/*
 * Serves the list of host startup items. An unauthorized call gets AccessGate's challenge and
 * nothing is read. Otherwise HostStartupReader's list is fetched on the IO dispatcher and sent
 * under an "items" key in a success ApiResponse.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ListHostStartupItemsHandler {
    suspend fun runSuspend(call: ApplicationCall, args: Unit) {
        if (!AccessGate.isAuthorized(call)) {
            AccessGate.challenge(call)
            return
        }
        try {
            val items = withContext(Dispatchers.IO) { HostStartupReader.listStartupItems() }
            call.respond(ApiResponse.success(mapOf("items" to items)))
        } catch (e: Throwable) {
            AccessGate.respondError(call, e)
        }
    }
}
