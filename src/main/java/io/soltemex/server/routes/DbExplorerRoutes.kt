/*
 * Maps the /dbexplorer HTTP endpoints onto one shared DbExplorerService instance, so any
 * connection state it keeps is seen by every request. A pipeline interceptor checks the plan tier
 * first. Each handler then reads a connId query parameter or a request body, calls the matching
 * service method and responds with its result. Calls refer to a connection by connId, so connect
 * must come before the browsing and query routes for that id, and disconnect ends it.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.quota.LimitResponses
import io.soltemex.server.quota.TierLimits
import io.soltemex.server.service.DbExplorerService

// Shared by all DB explorer routes
private val service = DbExplorerService()

fun Route.dbExplorerRoutes() {
    route("/dbexplorer") {
        // The DB explorer is a Standard-plan tool: a lower desktop plan is refused before any handler.
        intercept(ApplicationCallPipeline.Call) {
            // The check runs in the Call phase for every route under this prefix, including
            // /drivers, and finish() stops the pipeline so no handler runs after the 403.
            val check = TierLimits.checkDbExplorer()
            if (!check.allowed) {
                call.respond(HttpStatusCode.Forbidden, ApiResponse.failure<Unit>(LimitResponses.toApiError(check)))
                finish()
            }
        }

        post("/connect") {
            val request = call.receive<DbConnectRequest>()
            val response = service.connect(request)
            call.respond(response)
        }

        post("/disconnect") {
            // The body is the bare connection id as text, not JSON, and trimming drops surrounding
            // whitespace or a trailing newline.
            val connId: String = call.receive<String>().trim()
            call.respond(DbDisconnectResponse(connId, service.disconnect(connId)))
        }

        get("/catalogs") {
            val connId = call.request.queryParameters["connId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, "Missing connId parameter")
            // Catalogs are derived from the schema list, so schemas with catalogs "a", "a" and
            // null yield ["a"].
            val response = service.listSchemas(connId).mapNotNull { it.catalog }.distinct()
            call.respond(response)
        }

        get("/schemas") {
            val connId = call.request.queryParameters["connId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, "Missing connId parameter")
            val response = service.listSchemas(connId)
            call.respond(response)
        }

        get("/tables") {
            val connId = call.request.queryParameters["connId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, "Missing connId parameter")
            // The catalog and schema parameters are optional, and an absent one reaches the
            // service as null.
            val response = service.listTables(
                connId, call.request.queryParameters["catalog"], call.request.queryParameters["schema"]
            )
            call.respond(response)
        }

        get("/columns") {
            val connId = call.request.queryParameters["connId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, "Missing connId parameter")
            val table = call.request.queryParameters["table"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, "Missing table parameter")
            val response = service.listColumns(
                connId, call.request.queryParameters["catalog"], call.request.queryParameters["schema"], table
            )
            call.respond(response)
        }

        post("/query") {
            val connId = call.request.queryParameters["connId"]
                ?: return@post call.respond(HttpStatusCode.BadRequest, "Missing connId parameter")
            // The connId comes from the query string, while the SQL and its limits come from the
            // JSON body.
            val request = call.receive<DbQueryRequest>()
            val response = service.executeQuery(connId, request)
            call.respond(response)
        }

        get("/drivers") {
            // The driver list comes from the class rather than the shared instance, so no connId
            // is needed.
            val response = DbExplorerService.supportedDrivers()
            call.respond(response)
        }
    }
}
