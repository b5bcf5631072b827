/*
 * Exposes an authenticated user's jobs over HTTP: a list, a single job, and cancellation. Every
 * route reads the UserPrincipal from authentication and asks JobManager for lookups, output and
 * cancellation. The single-job routes answer 404 both when the id is unknown and when the job
 * belongs to another user, so a foreign job looks the same as a missing one. Responses are JSON
 * objects carrying a success flag, and job fields are built by the shared toJson extension.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.jobs.JobManager
import io.soltemex.jobs.JobRecord
import io.soltemex.jobs.JobStatus
import io.soltemex.server.config.UserPrincipal
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * JobRoutes — 사용자 작업(Job)의 조회·종료 REST.
 *
 * - `GET  /jobs`        → 사용자 Job 목록(최대 30개) + progress + 최근 한 줄.
 * - `GET  /jobs/{id}`   → 단건(command·output tail 포함).
 * - `POST /jobs/{id}/cancel` → 실행 중인 Job 종료.
 */
object JobRoutes {
    fun installJobRoutes(route: Route) = route.installJobRoutes()
}

fun Route.installJobRoutes() {
    // The first provider that accepts the request wins, so either a JWT or an API key admits the
    // caller.
    authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
        route("/jobs") {
            get {
                // The !! throws if no UserPrincipal is attached to the authenticated call.
                val up = call.authentication.principal<UserPrincipal>()!!
                // Only the first 30 entries are listed, in whatever order jobsForSession returns
                // them.
                val jobs = JobManager.jobsForSession(up.userId).take(30)
                call.respondText(
                    buildJsonObject {
                        put("success", JsonPrimitive(true))
                        put("data", buildJsonObject {
                            // List entries omit the command and output tail, but they still read
                            // output to build the last line.
                            put("jobs", buildJsonArray { jobs.forEach { add(it.toJson(includeTail = false)) } })
                        })
                    }.toString(),
                    ContentType.Application.Json
                )
            }

            get("/{id}") {
                val up = call.authentication.principal<UserPrincipal>()!!
                val id = call.parameters["id"]!!
                val j = JobManager.find(id)
                if (j == null || j.userId != up.userId) {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond("""{"success":false,"error":"not found"}""")
                } else {
                    call.respondText(
                        buildJsonObject {
                            put("success", JsonPrimitive(true))
                            put("data", j.toJson(includeTail = true))
                        }.toString(),
                        ContentType.Application.Json
                    )
                }
            }

            post("/{id}/cancel") {
                val up = call.authentication.principal<UserPrincipal>()!!
                val id = call.parameters["id"]!!
                val j = JobManager.find(id)
                if (j == null || j.userId != up.userId) {
                    call.response.status(HttpStatusCode.NotFound)
                    call.respond("""{"success":false,"error":"not found"}""")
                } else {
                    // Cancel is attempted only for RUNNING jobs; any other status replies success
                    // false without calling JobManager.
                    val ok = if (j.status == JobStatus.RUNNING) JobManager.cancel(j.id) else false
                    call.respondText("""{"success":$ok}""", ContentType.Application.Json)
                }
            }
        }
    }
}

private fun JobRecord.toJson(includeTail: Boolean) = buildJsonObject {
    put("id", id)
    put("sessionId", sessionId)
    put("kind", kind.name)
    put("name", name)
    put("status", status.name)
    put("startedAt", startedAt)
    put("endedAt", endedAt)
    put("exitCode", exitCode)
    put("port", port)
    put("resume", resume)
    // Progress appears only while the job is running; otherwise the key is absent.
    if (status == JobStatus.RUNNING) put("progress", JobManager.progressOf(id))
    // 출력의 마지막 비어 있지 않은 줄 (캐리지 리턴 뒤 부분만, 최대 200자)
    val last = JobManager.readOutput(id).trimEnd().lines().lastOrNull { it.isNotBlank() }?.substringAfterLast('\r')?.trim()?.take(200)
    put("last", last)
    if (includeTail) {
        put("command", command)
        // Output is read a second time here, and the tail is its last 3000 characters.
        put("tail", JobManager.readOutput(id).takeLast(3000))
    }
}
