/*
 * Reports the build version, the uptime in milliseconds, and a fixed status string of "running".
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.BuildInfo
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.dto.system.SystemInfo

class SystemInfoRoute {
    suspend fun PipelineContext<Unit, ApplicationCall>.run() {
        // The start time is read from the soltemex.startTime system property, in epoch
        // milliseconds. If the property is missing or not a number, the current time is used and
        // the uptime comes out as about 0.
        val startTime = System.getProperty("soltemex.startTime")?.toLongOrNull()
            ?: System.currentTimeMillis()
        // Example: a start of 1000 and a current time of 61000 give an uptime of 60000 ms.
        val uptimeMs = System.currentTimeMillis() - startTime
        call.respond(
            ApiResponse.success(
                SystemInfo(
                    version = BuildInfo.FULL_VERSION,
                    uptime = uptimeMs,
                    status = "running"
                )
            )
        )
    }
}
