package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT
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
    isDesktop = isDesktop(),
    offline = offline,
    linked = AccountSession.isLinked(SoltemexRegistry.metaStore),
    engineUserId = if (isDesktop()) DesktopAccounts.activeLocalUserId()?.toString() else null,
)

/**
 * Links the engine with [cloudToken] when it is not linked yet, then pulls the plan from the
 * account server (which saves it into [PlanTier]); null when the link or the query failed.
 */
private fun syncPlan(cloudToken: String): AccountSession.Balance? {
    val meta = SoltemexRegistry.metaStore
    if (!AccountSession.isLinked(meta) && !AccountSession.link(meta, cloudToken)) return null
    return AccountSession.balance(meta, 0)
}

object PlanRoutes {
    fun registerRoutes(route: Route) = route.planRoutes()
}

/**
 * `/plan` — read the stored plan tier and refresh it from the cloud.
 */
fun Route.planRoutes() {
    authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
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

            /**
             * Re-fetches the account balance. When the screen's signed-in cloud account differs from
             * the engine's linked one (desktop), the engine account is unlinked first; an unlinked
             * engine is linked with the given cloudToken.
             */
            post("/refresh") {
                val cloudToken = runCatching { call.receive<PlanRefreshRequest>().cloudToken }
                    .getOrNull()?.ifBlank { null }
                val meta = SoltemexRegistry.metaStore
                val screenAccount = AccountSession.accountIdOf(cloudToken)
                if (isDesktop() && screenAccount != null && AccountSession.isLinked(meta)) {
                    // Prefer the desktop's active account, and fall back to the subject of the engine's
                    // access token.
                    val engineAccount = DesktopAccounts.activeAccountId()
                        ?: AccountSession.accountIdOf(AccountSession.accessToken(meta).ifBlank { null })
                    if (engineAccount != null && engineAccount != screenAccount) {
                        log.info("[PLAN] screen account {} != engine account {} — relinking", screenAccount, engineAccount)
                        AccountSession.unlink(meta)
                    }
                }
                if (!AccountSession.isLinked(meta)) {
                    // No account to refresh against: the current state, not a failed query.
                    if (cloudToken == null) return@post call.respond(stored())
                    // A rejected token is reported as cloudUnauthorized, not as a failed refresh.
                    if (!AccountSession.link(meta, cloudToken)) return@post call.respond(stored().copy(cloudUnauthorized = true))
                }
                val balance = AccountSession.balance(meta, 0)
                    ?: return@post call.respond(stored(offline = true))
                call.respond(stored().copy(credits = balance.credits, documentsLeft = balance.documentsLeft, canUse = balance.canUse))
            }

            /** Unlinks the local account and resets the tier to FREE. */
            delete {
                val meta = SoltemexRegistry.metaStore
                AccountSession.unlink(meta)
                PlanTier.save(meta, PlanTier.FREE, null)
                call.respond(stored())
            }
        }
    }
}
