package io.soltemex.server.routes

import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json

/** 웹훅 처리용 백그라운드 스코프 */
private val webhookScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Same lenient settings as the inlet routes: unknown fields are ignored and invalid values fall
 * back to defaults.
 */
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
