/*
 * Receives channel event callbacks and hands them to running inlet listeners. The single handler
 * parses the body, answers URL checks itself, finds the listener through the registry's inlet
 * manager, and runs its webhook handling on a shared IO scope, so the reply never waits for that
 * work. The scope's SupervisorJob keeps one failed handling from cancelling the others.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 웹훅 처리용 백그라운드 스코프 */
private val webhookScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

private val webhookJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}

/**
 * Inlet Webhook 수신 엔드포인트
 */
fun Route.inletWebhookRoutes() {
    route("/inlet") {

        with(slackWebhookRoute) { handle() }
    }
}

/**
 * POST /inlet/{channelType}/{inletId} — a channel's event callback for a running inlet. Slack's
 * URL check (`type: url_verification`) is answered with its challenge; any other payload is handed
 * to the inlet's listener in the background, so the channel gets its acknowledgement at once.
 */
internal val slackWebhookRoute = object : InletRouteHandler {
    override fun Route.handle() {
        post("/{channelType}/{inletId}") {
            // The route only matches when this segment exists. It is lowercased so that, for
            // example, "Slack" and "slack" both match a listener's type, which is also compared in
            // lowercase.
            val channelType = call.parameters["channelType"]!!.lowercase()
            val inletId = call.parameters["inletId"]?.toLongOrNull()
            // An unreadable body, malformed JSON, or a JSON array or primitive all become null and
            // get the same 400.
            val payload = runCatching { webhookJson.parseToJsonElement(call.receiveText()) as? JsonObject }.getOrNull()
            if (payload == null) {
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("BAD_REQUEST", "JSON object body expected"))
                return@post
            }
            // This is answered before any inlet lookup, so it succeeds even for an unknown or
            // stopped inlet id.
            if ((payload["type"] as? JsonPrimitive)?.content == "url_verification") {
                call.respond(buildJsonObject { put("challenge", (payload["challenge"] as? JsonPrimitive)?.content ?: "") })
                return@post
            }
            val listener = inletId?.let { ServiceRegistry.inletManager?.getListener(it) }
            // A non-numeric id, no manager, no listener, or a type mismatch all give 404. For
            // example, /inlet/teams/5 is refused when inlet 5 listens on slack.
            if (listener == null || listener.channelType.lowercase() != channelType) {
                call.respond(HttpStatusCode.NotFound, ErrorResponse.notFound("Running inlet", "$channelType/${inletId ?: "?"}"))
                return@post
            }
            webhookScope.launch {
                try {
                    listener.handleWebhook(payload)
                } catch (e: Exception) {
                    println("[INLET-WEBHOOK] $channelType/$inletId failed: ${e.message}")
                }
            }
            // This is sent whatever the launched handling later does; its failures only reach the
            // console.
            call.respond(buildJsonObject { put("ok", true) })
        }
    }
}
