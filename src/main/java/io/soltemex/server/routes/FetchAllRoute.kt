/*
 * Serves the fetch-all request. It admits only loopback callers whose session token resolves to a
 * user. It reads the line-based body into URL, output path and headers, then runs FetchAllTask on
 * the IO dispatcher. Every answer is plain text, and only the access check sets a non-200 status:
 * usage and task failures come back as "ERROR:" text with status 200.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.withCharset
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.application
import io.ktor.server.application.call
import io.ktor.server.application.log
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.util.LocalFileTools
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * POST /system/api/fetch-all — the `soltemex-fetch-all` script (loopback, session token). The body is
 * the list URL, the output file and then one `Name: value` header a line; the whole list is saved
 * there as one JSON array with the session user's API credentials ([FetchAllTask]) and the
 * answer is the plain-text summary.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.handleFetchAll() {
    val remote = call.request.local.remoteAddress
    // Only these textual loopback forms pass; any other address, even one of this same host, is
    // refused.
    val isLocal = remote == "127.0.0.1" || remote == "0:0:0:0:0:0:0:1" || remote == "::1" || remote == "localhost"
    val ref = LocalFileTools.resolveSessionToken(call.request.headers["X-Soltemex-Session-Token"])
    val userId = ref?.userId
    // A non-local caller and an unknown or missing session token get the same 403 answer.
    if (!isLocal || userId == null) {
        call.respondText("ERROR: not allowed", ContentType.Text.Plain, HttpStatusCode.Forbidden)
        return
    }
    // A trailing \r is dropped from each line, so CRLF and LF bodies parse alike.
    val lines = call.receiveText().split('\n').map { it.trimEnd('\r') }
    val url = lines.getOrNull(0)?.trim().orEmpty()
    val out = lines.getOrNull(1)?.trim().orEmpty()
    if (url.isEmpty() || out.isEmpty()) {
        call.respondText("ERROR: usage: soltemex-fetch-all <list URL> [-o out.json] [-H 'Name: value']", ContentType.Text.Plain.withCharset(Charsets.UTF_8))
        return
    }
    // From the third line on, lines without ':' are skipped and only the first colon splits:
    // "Accept: a:b" gives Accept → "a:b". With a repeated name, the last value wins.
    val headers = lines.drop(2).filter { ':' in it }
        .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
    // The output path reaches FetchAllTask inside a Ref.ObjectRef, whose element is read when the
    // task runs.
    val outputRef = Ref.ObjectRef<String>().apply { element = out }
    val result = try {
        withContext(Dispatchers.IO) { FetchAllTask(userId, url, headers, outputRef).runText(this) }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine ends as cancelled rather than answering with
        // an error text.
        if (e is CancellationException) throw e
        application.log.error("[SYSTEM] fetch-all failed", e)
        "ERROR: ${e::class.simpleName}: ${e.message}"
    }
    call.respondText(result, ContentType.Text.Plain.withCharset(Charsets.UTF_8))
}
