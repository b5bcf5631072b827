/*
 * Answers a liveness probe with the number of running jobs as plain text, but only when the peer
 * address is a loopback literal; any other peer gets 403 with a short text body.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.jobs.JobManager

/**
 * 127.0.0.1 / localhost からのみ応答する生死確認。
 *
 * 戻り値は実行中ジョブ数（テキスト）。shutdown ルートと違いプロセスは終了しない。
 */
internal object LocalOnlyRoute {
    suspend fun handle(ctx: PipelineContext<Unit, ApplicationCall>) {
        val call = ctx.call
        val remote = call.request.local.remoteAddress
        // The address is compared as a string, so IPv6 loopback is accepted in both its full and
        // compressed spellings.
        if (remote != "127.0.0.1" && remote != "0:0:0:0:0:0:0:1" && remote != "::1") {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond("localhost only")
            return
        }
        // With no running jobs the body is "0", still with status 200.
        call.respondText(JobManager.runningCount().toString(), ContentType.Text.Plain)
    }
}
