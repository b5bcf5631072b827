/*
 * Serves the desktop disk report over HTTP. The caller is checked first by address and then by a
 * shared token, and a non-desktop host gets a notice. Otherwise the report text is built on the IO
 * dispatcher and sent as UTF-8.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.application
import io.ktor.server.application.call
import io.ktor.server.application.log
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.util.LocalFileTools
import io.soltemex.util.PlatformUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disk report for the desktop app, answered as plain text.
 *
 * Only loopback callers that send the X-Soltemex-Local-Token header are served.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.handleDiskReport() {
    val remoteAddress = call.request.local.remoteAddress
    // The address is compared as exact strings, so each loopback spelling, including the full and
    // short IPv6 forms, has to be listed.
    val isLoopback = remoteAddress == "127.0.0.1" ||
        remoteAddress == "0:0:0:0:0:0:0:1" ||
        remoteAddress == "::1" ||
        remoteAddress == "localhost"
    if (!isLoopback) {
        call.respondText("ERROR: not allowed", ContentType.Text.Plain, HttpStatusCode.Forbidden)
        return
    }
    // A missing header reads as null, fails the match and gets the same 403 that a remote caller
    // gets.
    if (call.request.headers["X-Soltemex-Local-Token"] != LocalFileTools.token) {
        call.respondText("ERROR: not allowed", ContentType.Text.Plain, HttpStatusCode.Forbidden)
        return
    }
    // This notice is sent without an error status.
    if (!PlatformUtil.isDesktop()) {
        call.respondText(
            "ERROR: the disk report works only in the soltemex desktop app.",
            ContentType.Text.Plain.withCharset(Charsets.UTF_8)
        )
        return
    }
    val body = try {
        withContext(Dispatchers.IO) { HostDiskReport.reportText() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        application.log.error("[SYSTEM] disk report failed", e)
        "ERROR: ${e::class.simpleName}: ${e.message}"
    }
    call.respondText(body, ContentType.Text.Plain.withCharset(Charsets.UTF_8))
}
