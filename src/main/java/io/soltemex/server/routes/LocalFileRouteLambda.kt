/*
 * Answers a local file-location query with plain text, but only for loopback callers that send the
 * token held by LocalFileTools. It reads query parameter "q", runs the lookup through
 * PcFileLocator on the IO dispatcher, and replies in UTF-8; failures are logged and answered with
 * status 500.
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 로컬 파일 위치 조회 (loopback 전용 · 토큰 인증).
 *
 * 접근 제어 2중:
 * 1. 원격 주소가 loopback이 아니면 거부
 * 2. X-Soltemex-Local-Token 헤더가 LocalFileTools.token과 일치해야 함
 */
class LocalFileRouteLambda {

    suspend fun invokeWithPipeline(pipelineContext: PipelineContext<Unit, ApplicationCall>, unit: Unit) {
        val call = pipelineContext.context

        // 접근 제어 1: loopback 전용
        val remote = call.request.local.remoteAddress
        // Both the full and compressed IPv6 loopback spellings are listed, since the remote
        // address string can arrive in either form.
        val isLoopback = remote == "127.0.0.1" || remote == "0:0:0:0:0:0:0:1"
                || remote == "::1" || remote == "localhost"
        // Both checks share one 403 reply, so the caller is not told which one failed.
        if (!isLoopback || call.request.headers["X-Soltemex-Local-Token"] != LocalFileTools.token) {
            call.respondText("ERROR: not allowed", ContentType.Text.Plain, HttpStatusCode.Forbidden)
            return
        }

        val q = AccessGate.queryParam(call, "q")
        try {
            val result = withContext(Dispatchers.IO) { PcFileLocator.formatLocateResult(q) }
            call.respondText(result, ContentType.Text.Plain.withCharset(Charsets.UTF_8))
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine still stops, instead of being reported as
            // a 500.
            if (e is CancellationException) throw e
            pipelineContext.application.log.error("[SYSTEM] file locate failed", e)
            call.respondText(
                "ERROR: ${e::class.simpleName}: ${e.message}",
                ContentType.Text.Plain, HttpStatusCode.InternalServerError
            )
        }
    }
}
