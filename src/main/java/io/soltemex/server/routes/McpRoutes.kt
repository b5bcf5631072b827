package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * MCP Registry API Routes
 */
object McpRoutes {

    fun Route.configureAuth() {
        authenticate("auth-jwt", strategy = AuthenticationStrategy.FirstSuccessful) {

            get {
                McpSearchHandler().handleSearch(this)
            }

            get("/status") {
                McpSyncStatusHandler().handleStatus(this)
            }

            post("/pin") {
                // jsonObject throws if the body is not a JSON object.
                val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                // A missing, null or non-string "command" becomes an empty string.
                val command = (body["command"] as? JsonPrimitive)?.contentOrNull ?: ""
                // Non-string entries of "args" are skipped
                val args = (body["args"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    ?: emptyList()
                // Resolution runs on the IO dispatcher so that any blocking work stays off the
                // request thread.
                val result = withContext(Dispatchers.IO) {
                    McpPinResolver.resolve(command, args)
                }
                call.respond(ApiResponse.success(buildJsonObject {
                    putJsonArray("args") {
                        result.args.forEach { add(it) }
                    }
                    // "pinned" and "registry" are left out of the response when null.
                    result.pinned?.let { put("pinned", it) }
                    result.registry?.let { put("registry", it) }
                }))
            }

            post("/sync") {
                val registrySync = ServiceRegistry.instance.registrySync()
                if (registrySync == null) {
                    call.respondSyncNotConfigured()
                } else {
                    // Only the exact value "true" selects a full sync; any other value or no
                    // parameter means false.
                    val full = call.request.queryParameters["full"] == "true"
                    // The sync runs in a new scope not tied to the request, so the response
                    // returns at once with started=true and does not wait for or carry the sync
                    // result.
                    CoroutineScope(Dispatchers.IO).launch {
                        registrySync.syncRegistry(full)
                    }
                    call.respond(ApiResponse.success(buildJsonObject {
                        put("started", true)
                        put("full", full)
                    }))
                }
            }
        }
    }
}
