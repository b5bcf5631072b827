/*
 * Serves quick-info lookups over Ktor. runPipeline first rejects with 403 any caller that is not
 * on a loopback address or lacks the matching local token header. It then picks an InfoService
 * lookup by the `kind` path parameter and passes it the optional `q` query value. The lookup runs
 * on the IO dispatcher; a failure other than cancellation is logged and turned into a plain-text
 * error reply.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.application
import io.ktor.server.application.log
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.util.LocalFileTools
import io.soltemex.util.PlatformUtil

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Answers a quick-info request for the device named by the `kind` parameter,
 * using the `q` query parameter as its input.
 */
internal class QuickInfoRouteHandler {

    suspend fun runPipeline(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
            val call = context.context
            // Only loopback callers that present the local token are served.
            val remoteAddress = call.request.local.remoteAddress
            // Only these four exact address strings count as loopback, so a caller on any other
            // address, such as a LAN IP, gets 403 even with the right token.
            val isLoopback = remoteAddress == "127.0.0.1" || remoteAddress == "0:0:0:0:0:0:0:1" ||
                remoteAddress == "::1" || remoteAddress == "localhost"
            if (!isLoopback || call.request.headers["X-Soltemex-Local-Token"] != LocalFileTools.token) {
                call.respondText("ERROR: not allowed", ContentType.Text.Plain, HttpStatusCode.Forbidden)
                return
            }
            val q = call.request.queryParameters["q"]
            val body = try {
                withContext(Dispatchers.IO) {
                    // A missing or unknown `kind` is not an HTTP error: it returns the text
                    // "ERROR: unknown device" with the default 200 status. `q` may be null and is
                    // passed on as it is.
                    when (call.parameters["kind"]) {
                        "weather" -> InfoService.weather(q, PlatformUtil.isDesktop())
                        "news" -> InfoService.news(q)
                        "holiday" -> InfoService.holiday(q)
                        "quote" -> InfoService.quote(q)
                        else -> "ERROR: unknown device"
                    }
                }
            } catch (e: Throwable) {
                // Kotlin coroutine cancellation uses this same Java exception type, so rethrowing
                // it lets a cancelled request stop instead of sending an error body.
                if (e is CancellationException) throw e
                context.application.log.warn("[SYSTEM] quick info failed: {}", e.message)
                "ERROR: ${e::class.simpleName}: ${e.message} — the data service did not answer; " +
                    "say so, or try one WEB_SEARCH."
            }
            call.respondText(body, ContentType.Text.Plain.withCharset(Charsets.UTF_8))
    }
}
