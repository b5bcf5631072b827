/*
 * Runs a job command for a request from the same machine: it checks the caller's address and
 * session token, decodes the body into lines, hands them with the user and session ids to
 * JobCommand.run, and answers with plain UTF-8 text. Command failures are logged and sent back as
 * an "ERROR:" text body.
 */
package io.soltemex.server.routes

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.application
import io.ktor.server.application.call
import io.ktor.server.application.log
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receive
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.soltemex.util.LocalFileTools
import io.soltemex.server.background.JobCommand

import java.util.concurrent.CancellationException

internal class SessionCommandRoute {
    suspend fun runSuspend(context: PipelineContext<Unit, ApplicationCall>) {
        val call = context.call
        val remoteAddress = call.request.local.remoteAddress
        // Compares the address text only, so any other spelling of loopback counts as remote.
        val isLocalRequest =
            remoteAddress == "127.0.0.1" ||
                remoteAddress == "0:0:0:0:0:0:0:1" ||
                remoteAddress == "::1" ||
                remoteAddress == "localhost"
        val sessionRef = LocalFileTools.resolveSessionToken(call.request.headers["X-Soltemex-Session-Token"])
        val userId = sessionRef?.userId

        // Only loopback clients holding a valid session token may run job commands.
        if (!isLocalRequest || sessionRef == null || userId == null) {
            call.respondText("ERROR: not allowed", ContentType.Text.Plain, HttpStatusCode.Forbidden)
            return
        }

        // With no charset in Content-Type the body is read as UTF-8. A malformed header becomes a
        // BadRequestException carrying the raw value.
        val requestCharset = try {
            call.request.contentCharset() ?: Charsets.UTF_8
        } catch (e: BadContentTypeFormatException) {
            throw BadRequestException("Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}", e)
        }
        val rawBody = call.receive<ByteReadChannel>().readRemaining().readText(requestCharset)
        // NUL-separated bodies take precedence over newline-separated ones.
        val lines = if (rawBody.contains('\u0000')) {
            rawBody.trimEnd('\u0000').split('\u0000')
        } else {
            rawBody.split('\n')
        }

        val response = try {
            JobCommand.run(userId, sessionRef.sessionId, lines)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still stops, instead of the cancellation
            // being turned into an error reply.
            if (e is CancellationException) throw e
            context.application.log.error("[SYSTEM] job command failed", e)
            "ERROR: ${e::class.simpleName}: ${e.message}"
        }
        // No status is passed, so an error text is still sent with the default status.
        call.respondText(response, ContentType.Text.Plain.withCharset(Charsets.UTF_8))
    }
}
