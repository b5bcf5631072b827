/*
 * The handler checks access, reads the body, normalises the URL and reads the previous bridge row
 * only to inherit its protocol flag. It then upserts one row whose lastSeen and updatedAt share a
 * single timestamp, and echoes the stored URL.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.soltemex.platform.model.BridgeConfig
import io.soltemex.server.registry.ServiceRegistry

/**
 * POST /system/register — the soltemex-compute bridge announces its address ([BridgeRegisterRequest]);
 * it is stored as the active bridge (seen now), kept on the v2 protocol unless the bridge reports a
 * 1.x version. Only a caller the host guard lets through (desktop, or an administrator) may register.
 */
object RegisterRoute {
    suspend fun handle(call: ApplicationCall) {
        if (!AccessGate.isAuthorized(call)) {
            AccessGate.denyAccess(call)
            return
        }
        val req = call.receive<BridgeRegisterRequest>()
        // Surrounding spaces go first, then every trailing slash, so "x/ " and "x//" are both
        // stored as "x".
        val url = req.url.trim().trimEnd('/')
        val previous = ServiceRegistry.metaStore.getBridgeConfig()
        val now = System.currentTimeMillis()
        // For useV2, a reported version starting with "1." gives false and any other reported
        // version gives true. With no version, the previous row's flag is kept, or true when there
        // was no row.
        ServiceRegistry.metaStore.upsertBridgeConfig(
            BridgeConfig(
                url = url,
                useV2 = req.version?.let { !it.startsWith("1.") } ?: previous?.useV2 ?: true,
                active = true,
                lastSeen = now,
                updatedAt = now,
            )
        )
        call.respond(BridgeRegisterResponse(registered = true, url = url))
    }
}
