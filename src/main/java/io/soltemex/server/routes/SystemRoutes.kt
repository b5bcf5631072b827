package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route

fun Route.systemRoutes() {
    route("/system") {
        with(RouteRegistrar) { registerRoutes() }

        // Callbacks of the local-tool scripts util/LocalFileTools writes (loopback, with the
        // X-Soltemex-Local-Token or the session token).
        get("/files/locate") { LocalFileRouteLambda().invokeWithPipeline(this, Unit) }
        get("/files/ocr") { handleOcr() }
        post("/files/trash") { TrashRouteHandler().runPipeline(this, Unit) }
        get("/disk/report") { handleDiskReport() }
        get("/quick/{kind}") { QuickInfoRouteHandler().runPipeline(this, Unit) }
        post("/api/fetch-all") { handleFetchAll() }
        post("/schedule") { handleRequest() }
        post("/job") { SessionCommandRoute().runSuspend(this) }

        // Process status for the desktop shell (loopback only) and the server's own facts.
        get("/alive") { LocalOnlyRoute.handle(this) }
        post("/shutdown") { ShutdownRoute.handle(this) }
        get("/info") { with(SystemInfoRoute()) { run() } }
        get("/recent-activity") { RecentActivityRoute.handle(this) }
        get("/providers") { with(ProvidersRoute()) { run() } }
    }
}
