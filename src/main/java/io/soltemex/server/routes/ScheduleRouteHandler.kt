/*
 * Handles one schedule request in a fixed order: caller check, scheduler lookup, body decoding,
 * then the scheduled run. Each early exit answers with plain text and returns before the body is
 * read. The resolved session reference supplies both the user id and the session passed to the
 * task, and the task's returned string becomes the response body.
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
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.util.LocalFileTools

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Registers a schedule from the request body.
 *
 * Only accepted from localhost with a session token that resolves to a user;
 * otherwise the request is rejected with 403. The body text is split into
 * lines and handed to [ScheduleTaskLambda] on the IO dispatcher.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.handleRequest() {
    val call = this.call

    val remoteIp = call.request.local.remoteAddress
    // The address is compared as a literal string, so IPv6 loopback is matched in both its full
    // and compressed spellings.
    val isLocalhost = remoteIp == "127.0.0.1" || remoteIp == "0:0:0:0:0:0:0:1" ||
            remoteIp == "::1" || remoteIp == "localhost"
    val sessionToken = call.request.headers["X-Soltemex-Session-Token"]
    val ref = LocalFileTools.resolveSessionToken(sessionToken)
    val userId = ref?.userId
    // The same 403 is sent whether the address, the token or its user is missing, so the caller
    // cannot tell which check failed.
    if (!isLocalhost || ref == null || userId == null) {
        call.respondText("ERROR: not allowed", ContentType.Text.Plain, HttpStatusCode.Forbidden)
        return
    }

    // A missing scheduler or poll task gets the default 200 status with error text, not an error
    // status.
    val pollTask = ServiceRegistry.instance.scheduler()?.pollTask
    if (pollTask == null) {
        call.respondText(
            "ERROR: scheduling is not available on this server",
            ContentType.Text.Plain.withCharset(Charsets.UTF_8)
        )
        return
    }

    // A body without a declared charset is read as UTF-8, and a malformed Content-Type becomes a
    // 400.
    val charset = try {
        call.request.contentCharset() ?: Charsets.UTF_8
    } catch (cause: BadContentTypeFormatException) {
        throw BadRequestException(
            "Illegal Content-Type format: ${call.request.headers[HttpHeaders.ContentType]}",
            cause
        )
    }
    val text = call.receive<ByteReadChannel>().readRemaining().readText(charset)
    // The text is split on '\n' only, so CRLF lines keep a trailing '\r', and "a\nb\n" gives ["a",
    // "b", ""].
    val pipelineLines = text.split('\n')
    val session = ServiceRegistry.instance.sessions().forSession(ref.sessionId)

    val result: String = try {
        withContext(Dispatchers.IO) {
            ScheduleTaskLambda(pollTask, userId, ref, session, pipelineLines)
                .invokeWithScope(this)
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine still stops; any other failure is logged and
        // returned as text with status 200.
        if (e is CancellationException) throw e
        application.log.error("[SYSTEM] schedule failed", e)
        "ERROR: ${e::class.simpleName}: ${e.message}"
    }
    call.respondText(result, ContentType.Text.Plain.withCharset(Charsets.UTF_8))
}
