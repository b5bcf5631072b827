/*
 * Handles a request to kill a host process: after the access check, it reads pid and an optional
 * name from a JSON body and validates the pid. It then runs HostProcessKiller.kill on the IO
 * dispatcher and maps a Killed outcome to a success body and a Refused outcome to a 409 response.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * 호스트 프로세스 종료. body: `{ "pid": N, "name"?: "…" }`.
 *
 * - PID 가 없거나 ≤ 1 이면 `BAD_REQUEST` (400)
 * - [HostProcessKiller.kill] 이 거절하거나 예외를 던지면 `Conflict` (409), 예외는 `KILL_FAILED`
 */
class ProcessKillRoute {

    suspend fun PipelineContext<Unit, ApplicationCall>.handle() {
        if (!AccessGate.isAllowed(call)) {
            AccessGate.denyAccess(call)
            return
        }

        val body = call.receive<JsonObject>()
        // A pid sent as 42 or "42" both parse to 42, while a missing, non-primitive or non-numeric
        // value gives null.
        val pid = (body["pid"] as? JsonPrimitive)?.content?.toLongOrNull()
        val name = (body["name"] as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
        // This rejects 0, negatives and pid 1 before they reach the killer.
        if (pid == null || pid <= 1L) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", "valid pid required")))
            return
        }

        val outcome = try {
            withContext(Dispatchers.IO) { HostProcessKiller.kill(pid, name) }
        } catch (e: Exception) {
            // Thrown exceptions become a Refused outcome so they share the 409 path below.
            HostProcessKiller.Outcome.Refused("KILL_FAILED", e.message ?: "Failed")
        }
        when (outcome) {
            is HostProcessKiller.Outcome.Killed ->
                call.respond(ApiResponse.success(ProcessKilled(outcome.pid, outcome.withChildren)))
            is HostProcessKiller.Outcome.Refused -> {
                call.response.status(HttpStatusCode.Conflict)
                call.respond(ApiResponse.failure<Unit>(ApiError(outcome.code, outcome.message)))
            }
        }
    }
}
