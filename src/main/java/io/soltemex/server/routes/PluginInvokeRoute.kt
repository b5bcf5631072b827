/*
 * Handles an authenticated plug-in call: it checks the exec token, reads pluginId, action and
 * optional params from a JSON body, and answers in JSON. A webfetch search goes to
 * PluginDataFetcher, with the session's last error passed as context. Every other pair is looked
 * up in the plug-in registry and run as a one-step PluginStep through PluginResultExecutor. Both
 * blocking paths run on Dispatchers.IO, and a success is wrapped under a data key while a failure
 * carries error and, where known, code.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.websource.WebSearchTool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object PluginInvokeRoute {

    suspend fun create(call: ApplicationCall) {
        // A null claims value ends the request before the body is read, so a caller without a
        // valid token gets a 401 and nothing else.
        val claims = ExecTokenAuthenticator.authenticate(call)
        if (claims == null) {
            call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid exec token"))
            return
        }

        val body = call.receiveText()
        val json = try {
            // Only a JSON object passes; valid JSON of another shape, such as an array, also fails
            // the cast and lands in the 400 branch.
            Json.parseToJsonElement(body).jsonObject
        } catch (e: Exception) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "invalid JSON: ${e.message}"))
            return
        }

        // contentOrNull yields null for a JSON null, so an explicit null counts as missing just
        // like an absent key.
        val pluginId = json["pluginId"]?.jsonPrimitive?.contentOrNull
        if (pluginId == null) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "pluginId required"))
            return
        }

        val action = json["action"]?.jsonPrimitive?.contentOrNull
        if (action == null) {
            call.respond(HttpStatusCode.BadRequest, mapOf("error" to "action required"))
            return
        }

        // Params are flattened to strings: a primitive gives its content, a JSON null gives the
        // text null, and a nested object or array keeps its JSON text; an absent params key gives
        // an empty map.
        val params = json["params"]?.jsonObject?.let { obj ->
            obj.entries.associate { (k, v) ->
                k to (if (v is JsonPrimitive) v.contentOrNull ?: v.toString() else v.toString())
            }
        } ?: emptyMap()

        // webfetch "search" action is served directly instead of through a plugin
        if (pluginId == "webfetch" && action == "search") {
            val query = params["query"]
            if (query.isNullOrBlank()) {
                call.respond(HttpStatusCode.BadRequest, mapOf("error" to "search requires 'query'"))
                return
            }
            // limit wins over max_results whenever it is present, even when it is not numeric:
            // limit 40 gives 15, limit 0 gives 1, and limit abc gives the default 5 even if
            // max_results is 10.
            val maxResults = (params["limit"] ?: params["max_results"])?.toIntOrNull()?.coerceIn(1, 15) ?: 5

            // Look up the requesting session's last error
            val sessionId = claims.sessionId
            val errorHint = if (sessionId != null) {
                ServiceRegistry.instance.sessionManager().findSession(sessionId)?.lastError
            } else null

            val results = withContext(Dispatchers.IO) {
                with(io.soltemex.server.routes.PluginDataFetcher(query, maxResults, errorContext = errorHint)) { fetchData() }
            }
            // Null is the only fetcher failure handled here; it maps to 502 rather than 500, with
            // a message built from the query.
            if (results == null) {
                val errorResponse = buildJsonObject {
                    put("error", JsonPrimitive(WebSearchTool.failureMessage(query)))
                    put("code", JsonPrimitive("SEARCH_NO_RESULTS"))
                }
                call.respondText(
                    errorResponse.toString(),
                    ContentType.Application.Json,
                    HttpStatusCode.BadGateway
                )
                return
            }
            call.respondText(buildJsonObject { put("data", results) }.toString(), ContentType.Application.Json)
            return
        }

        val registry = ServiceRegistry.instance
        val plugin = registry.pluginRegistry().get(pluginId)
        if (plugin == null) {
            call.respond(HttpStatusCode.NotFound, mapOf("error" to "plugin '$pluginId' not found"))
            return
        }

        // The params are copied to a mutable map so action and the caller ids can be written in;
        // action replaces any params entry of the same name.
        val stepParams = params.toMutableMap()
        stepParams["action"] = action
        // The caller's own ids replace any the params carry, so a plug-in (a template by name)
        // sees the caller's personal and project items and no one else's.
        stepParams["owner_id"] = claims.userId.toString()
        // With no project in the claims, a project_id sent in params is removed rather than passed
        // through.
        claims.projectId?.let { stepParams["project_id"] = it.toString() } ?: stepParams.remove("project_id")

        val step = ExecutionStep.PluginStep(
            stepId = "pline-${System.currentTimeMillis()}",
            pluginId = pluginId,
            action = action,
            params = stepParams
        )

        // The id here is built from the current time in milliseconds, and the plan and principal
        // are the fixed label pline rather than the caller.
        val ctx = ExecutionContext(
            executionId = "pline-exec-${System.currentTimeMillis()}",
            planId = "pline",
            principalId = "pline"
        )

        try {
            val result = withContext(Dispatchers.IO) {
                with(io.soltemex.server.routes.PluginResultExecutor(plugin, step, ctx)) { executePlugin() }
            }

            when (result) {
                is ExecutionResult.Success -> {
                    val data = buildJsonObject {
                        // Output keys are copied first, so a stdout value put afterwards replaces
                        // any json key that is also named stdout.
                        result.output.json.forEach { (k, v) -> put(k, v) }
                        result.output.stdout?.let { put("stdout", JsonPrimitive(it)) }
                    }
                    call.respondText(
                        buildJsonObject { put("data", data) }.toString(),
                        ContentType.Application.Json
                    )
                }
                is ExecutionResult.Failure -> {
                    call.respondText(
                        buildJsonObject {
                            // Missing error details fall back to generic text and the code
                            // UNKNOWN.
                            put("error", JsonPrimitive(result.error?.message ?: "plugin execution failed"))
                            put("code", JsonPrimitive(result.error?.code ?: "UNKNOWN"))
                        }.toString(),
                        ContentType.Application.Json,
                        HttpStatusCode.InternalServerError
                    )
                }
                else -> {
                    call.respondText(
                        """{"error":"unexpected result type"}""",
                        ContentType.Application.Json,
                        HttpStatusCode.InternalServerError
                    )
                }
            }
        } catch (e: Exception) {
            // Exceptions thrown while the plug-in runs, including those raised inside the IO
            // context, become a 500 that carries the exception message.
            call.respond(HttpStatusCode.InternalServerError, mapOf("error" to "plugin execution error: ${e.message}"))
        }
    }
}
