package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.service.DbExplorerService

// Shared by all DB explorer routes
private val service = DbExplorerService()

fun Route.dbExplorerRoutes() {
    route("/dbexplorer") {
        post("/connect") {
            val request = call.receive<DbConnectRequest>()
            val response = service.connect(request)
            call.respond(response)
        }

        post("/disconnect") {
            val connId: String = call.receive()
            val response = service.disconnect(connId)
            call.respond(response)
        }

        get("/catalogs") {
            val connId = call.request.queryParameters["connId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, "Missing connId parameter")
            val response = service.getCatalogs(connId)
            call.respond(response)
        }

        get("/schemas") {
            val connId = call.request.queryParameters["connId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, "Missing connId parameter")
            val response = service.getSchemas(connId)
            call.respond(response)
        }

        get("/tables") {
            val connId = call.request.queryParameters["connId"]
                ?: return@get call.respond(HttpStatusCode.BadRequest, "Missing connId parameter")
            val response = service.getTables(connId)
            call.respond(response)
        }

        post("/query") {
            val request = call.receive<DbQueryRequest>()
            val response = service.execute(request)
            call.respond(response)
        }

        get("/drivers") {
            val response = DbConnectionFactory.getSupportedDbTypes()
            call.respond(response)
        }
    }
}
