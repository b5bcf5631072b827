/*
 * Stops the whole server process at the request of a loopback peer. The JSON reply is written
 * first, then a coroutine on the application scope waits and exits with status 0. Other peers get
 * 403 with an ApiResponse failure body instead.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.application
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 応答後にサーバープロセス全体を終了する。127.0.0.1 / localhost からのみ受け付ける。
 *
 * ⚠️ 全体停止なのですべてのクライアントのセッションが終了する。
 */
internal object ShutdownRoute {
    suspend fun handle(ctx: PipelineContext<Unit, ApplicationCall>) {
        val call = ctx.call
        val remote = call.request.local.remoteAddress
        if (remote != "127.0.0.1" && remote != "0:0:0:0:0:0:0:1" && remote != "::1") {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond<ApiResponse<Unit>>(ApiResponse.failure(ApiError("FORBIDDEN", "localhost only")))
            return
        }
        call.respondText("{\"shutting_down\":true}", ContentType.Application.Json)
        // 応答を返してから 300ms 待って終了する。
        ctx.application.launch {
            delay(300)
            kotlin.system.exitProcess(0)
        }
    }
}
