package io.soltemex.server.routes

import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.soltemex.jobs.JobRecord
import io.soltemex.jobs.JobRegistry
import io.soltemex.jobs.JobStatus
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Registers the job routes behind JWT or API-key authentication.
 */
fun Route.jobRoutes() {
    authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
        authenticatedJobRoutes()
    }
}

private fun jobJson(r: JobRecord, withTail: Boolean): JsonObject =
    kotlinx.serialization.json.buildJsonObject {
        put("id", JsonPrimitive(r.id))
        put("sessionId", JsonPrimitive(r.sessionId))
        put("kind", JsonPrimitive(r.kind.name))
        put("name", JsonPrimitive(r.name))
        put("status", JsonPrimitive(r.status.name))
        put("startedAt", JsonPrimitive(r.startedAt))
        put("endedAt", JsonPrimitive(r.endedAt))
        put("exitCode", JsonPrimitive(r.exitCode))
        put("port", JsonPrimitive(r.port))
        put("resume", JsonPrimitive(r.resume))
        // Progress is included only while the job is running.
        if (r.status == JobStatus.RUNNING) {
            put("progress", JsonPrimitive(JobRegistry.progressHint(r.id)))
        }
        // Last non-blank log line, carriage-return trimmed and length-capped.
        val last = JobRegistry.tail(r.id).trimEnd().lines()
            .lastOrNull { it.isNotBlank() }?.substringAfterLast('\r')?.trim()?.take(200)
        // Progress redraws with '\r', so only the text after the last one counts. For example,
        // "step 10%\rstep 50%" becomes "step 50%". With no non-blank line, this is JSON null.
        put("last", JsonPrimitive(last))
        // The command and up to the last 3000 characters of the log appear only on request.
        if (withTail) {
            put("command", JsonPrimitive(r.command))
            put("tail", JsonPrimitive(JobRegistry.tail(r.id).takeLast(3000)))
        }
    }
