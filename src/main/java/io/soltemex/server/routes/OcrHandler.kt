/*
 * Runs OCR for a local caller. The address and token checks come first, then the path query value
 * goes to OcrTextTask on the IO dispatcher, and the text is sent back as UTF-8.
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * OCR for the image named by the `path` query parameter, answered as plain text.
 *
 * Only loopback callers that send the X-Soltemex-Local-Token header are served.
 */
suspend fun PipelineContext<Unit, ApplicationCall>.handleOcr() {
    val remoteAddress = call.request.local.remoteAddress
    // The remote address must match one of these loopback spellings exactly as a string.
    val isLoopback = remoteAddress == "127.0.0.1" ||
        remoteAddress == "0:0:0:0:0:0:0:1" ||
        remoteAddress == "::1" ||
        remoteAddress == "localhost"
    if (!isLoopback) {
        call.respondText("ERROR: not allowed", ContentType.Text.Plain, HttpStatusCode.Forbidden)
        return
    }
    // The token is checked only after the address check passes. A missing header compares as null
    // and is refused.
    if (call.request.headers["X-Soltemex-Local-Token"] != LocalFileTools.token) {
        call.respondText("ERROR: not allowed", ContentType.Text.Plain, HttpStatusCode.Forbidden)
        return
    }
    val path = call.localQueryArg("path")
    try {
        val text = withContext(Dispatchers.IO) { OcrTextTask(path).invoke() }
        call.respondText(text, ContentType.Text.Plain.withCharset(Charsets.UTF_8))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        application.log.error("[SYSTEM] ocr failed", e)
        call.respondText(
            "ERROR: ${e::class.simpleName}: ${e.message}",
            ContentType.Text.Plain,
            HttpStatusCode.InternalServerError
        )
    }
}
