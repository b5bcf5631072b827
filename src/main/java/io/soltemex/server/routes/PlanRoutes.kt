package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.config.PlanTier
import io.soltemex.server.config.isDesktop
import io.soltemex.server.registry.SoltemexRegistry
import io.soltemex.server.service.AccountSession
import io.soltemex.server.service.DesktopAccounts
import java.net.http.HttpClient
import java.time.Duration
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.soltemex.server.routes.PlanRoutes")

/* Own HTTP client with a 10-second connect timeout. */
private val http: HttpClient =
    HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

/** Shared JSON config — tolerant of extra fields, encodes defaults. */
private val json: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/** Build the response straight from the process-global [io.soltemex.server.config.PlanTier]. */
private fun stored(offline: Boolean = false) = PlanStatusResponse(
    tier = PlanTier.current().wire,
    periodEnd = PlanTier.periodEnd()?.toString(),
    desktop = isDesktop(),
    offline = offline,
    linked = AccountSession.isLinked(SoltemexRegistry.metaStore),
    localUserId = if (isDesktop()) DesktopAccounts.activeLocalUserId()?.toString() else null,
)

/**
 * `/plan` — read the stored plan tier and refresh it from the cloud.
 */
fun Route.planRoutes() {
    route("/plan") {

        /** Stored tier, no network. */
        get("") { call.respond(stored()) }

        /**
         * Refreshes the tier from the cloud when a token is given; `offline` is true when that
         * refresh fails. Without a token the cloud leg is skipped.
         */
        post("/sync") {
            // A missing or malformed body is caught here rather than failing the request, and a
            // blank token is treated like no token. Either way the cloud leg is skipped.
            val cloudToken = runCatching { call.receive<PlanRefreshRequest>().cloudToken }
                .getOrNull()?.ifBlank { null }

            // syncPlan runs only when a token is present, and it runs before stored() reads
            // PlanTier, so the response shows the refreshed tier. A null result counts as a failed
            // refresh and sets offline.
            call.respond(stored(offline = cloudToken != null && syncPlan(cloudToken) == null))
        }
    }
}
