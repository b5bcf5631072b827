/*
 * Moves caller-listed paths to the Recycle Bin. runPipeline uses the same loopback and token gate
 * as the quick-info route. It then refuses with a 200 text error when PlatformUtil reports no
 * desktop, before the body is read. The body is decoded with the request's charset and split into
 * targets, which TrashTool.trashPaths handles on the IO dispatcher. The tool's returned text, or
 * an error text from any failure other than cancellation, becomes the plain-text response.
 */
package io.soltemex.server.routes

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.application
import io.ktor.server.application.log
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.soltemex.util.LocalFileTools
import io.soltemex.util.PlatformUtil

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the listed paths to the Recycle Bin. The body is split on NUL when it
 * contains one, otherwise on newlines.
 */
internal class TrashRouteHandler {

    suspend fun runPipeline(context: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
            val call = context.context
            // Only loopback callers that present the local token are served.
            val remoteAddress = call.request.local.remoteAddress
            val isLoopback = remoteAddress == "127.0.0.1" || remoteAddress == "0:0:0:0:0:0:0:1" ||
                remoteAddress == "::1" || remoteAddress == "localhost"
            if (!isLoopback || call.request.headers["X-Soltemex-Local-Token"] != LocalFileTools.token) {
                call.respondText("ERROR: not allowed", ContentType.Text.Plain, HttpStatusCode.Forbidden)
                return
            }
            if (!PlatformUtil.isDesktop()) {
                call.respondText(
                    "ERROR: the Recycle Bin tool works only in the soltemex desktop app. " +
                        "Here, delete files inside your workspace with rm.",
                    ContentType.Text.Plain.withCharset(Charsets.UTF_8)
                )
                return
            }

            // With no declared charset, UTF-8 is used. A malformed Content-Type header is rethrown
            // as BadRequestException, which Ktor answers as a 400 instead of a text reply.
            val charset = try {
                call.request.contentCharset() ?: Charsets.UTF_8
            } catch (e: BadContentTypeFormatException) {
                throw BadRequestException(
                    "Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}",
                    e
                )
            }
            val raw = call.receive<ByteReadChannel>().readRemaining().readText(charset)
            // NUL wins when present, so paths that contain newlines can still be sent. The pieces
            // are not trimmed: "a\nb\n" gives ["a", "b", ""], and "a\r\nb" keeps "a\r".
            val targets = if (raw.contains('\u0000')) raw.split('\u0000') else raw.split('\n')

            val verdict = try {
                withContext(Dispatchers.IO) { TrashTool.trashPaths(targets) }
            } catch (e: Throwable) {
                // Other failures are logged with their stack trace and reported in the body.
                if (e is CancellationException) throw e
                context.application.log.error("[SYSTEM] trash failed", e)
                "ERROR: ${e::class.simpleName}: ${e.message} — nothing is known to be moved. " +
                    "Do not fall back to rm; tell the user."
            }
            call.respondText(verdict, ContentType.Text.Plain.withCharset(Charsets.UTF_8))
    }
}
