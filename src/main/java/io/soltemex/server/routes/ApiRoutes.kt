package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.util.PlatformUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ApiRoutes {
    fun Route.registerRoutes() {

        get("/processes", SnapshotHandler())
        get("/processes/info", HostExeListHandler())

        post("/explain", HostExplainRoute())

        post("/processes/kill", ProcessKillRoute())

        post("/disk/clean") {
            // Disk cleaning is only available on desktop hosts
            if (!PlatformUtil.isDesktop()) {
                // Ending the handler here matters: without the return, the clean would still run
                // after the not-desktop reply.
                respondNotDesktop(call)
                return@post
            }
            try {
                val request = call.receive<HostDiskCleanRequest>()
                // Cleaning runs on the IO dispatcher so blocking file work stays off the threads
                // serving requests.
                val result = withContext(Dispatchers.IO) {
                    DiskCleaner.instance.clean(request)
                }
                call.respond(ApiResponse.success(result))
            } catch (e: Throwable) {
                respondError(call, e)
            }
        }

        get("/startup", ListStartupItemsHandler())
        post("/startup/toggle", HostStartupToggleHandler())
        post("/startup/delete", HostStartupDeleteHandler())

        get("/disk", DiskOverviewHandler())
        get("/disk/scan", DiskScanStatusHandler())
        post("/disk/scan", DiskScanHandler())

        get("/pc-map", PcMapHandler())

        get("/files/find", FileSearchHandler())

    }
}
