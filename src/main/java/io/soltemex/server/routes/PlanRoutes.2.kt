package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.soltemex.server.config.PlanTier2
import io.soltemex.server.config.isDesktop
import io.soltemex.server.dto.common.ApiResponse
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.AccountService
import io.soltemex.server.service.DesktopAccountService
import java.net.http.HttpClient
import java.time.Duration
import kotlinx.serialization.json.Json
import org.slf4j.LoggerFactory

/*
 * Plan Routes — `/plan`
 *
 * Reports the local plan tier state and provides refresh + unlink.
 *
 * - `GET /plan` — current tier + expiry
 * - `POST /plan/refresh` — re-fetch the account balance
 * - `DELETE /plan` — unlink local account, reset to FREE
 */

private val logger = LoggerFactory.getLogger("io.soltemex.server.routes.PlanRoutes")
private val httpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(10))
    .build()
private val json = Json { ignoreUnknownKeys = true }

/** Snapshot helper shared across GET / refresh / unlink to keep shapes in sync. */
private fun buildStatus(refreshFailed: Boolean = false): PlanStatusResponse {
    // The tier is reloaded on every call, so each response reflects the latest saved state.
    val resolved = PlanTier2.loadFrom()
    return PlanStatusResponse(
        tier = resolved.wire,
        tierExpiresAt = PlanTier2.tierExpiry?.toString(),
        isDesktop = isDesktop(),
        accountLinked = AccountService.isLinked(ServiceRegistry.accountLinkFile),
        refreshFailed = refreshFailed,
        helpKey = if (isDesktop()) DesktopAccountService.getHelpKey()?.toString() else null
    )
}

fun registerRoutes(route: Route) {
    route.route("/plan") {
        authenticate("auth-jwt", "auth-apikey", strategy = AuthenticationStrategy.FirstSuccessful) {
            get {
                call.respond(ApiResponse.success(buildStatus(refreshFailed = false)))
            }

            post("/refresh") {
                // A missing or malformed body is not an error: refresh continues with a default
                // request that carries no cloudToken.
                val request = try {
                    call.receive<PlanRefreshRequest>()
                } catch (_: Exception) {
                    PlanRefreshRequest()
                }

                /* If the screen's signed-in cloud account differs from the engine's
                 * linked account, unlink the engine account. */
                val linkFile = ServiceRegistry.accountLinkFile
                // A blank cloudToken counts as absent, so no screen account is resolved from it.
                val screenAccount = AccountService.getSubject(request.cloudToken?.takeIf { it.isNotBlank() })
                // The account mismatch check runs only on desktop, and only when both the screen
                // and the engine have an account to compare.
                if (isDesktop() && screenAccount != null && AccountService.isLinked(linkFile)) {
                    // Prefer the desktop's active account, and fall back to the subject of the
                    // stored access token.
                    val engineAccount = DesktopAccountService.getActiveAccount()
                        ?: AccountService.getSubject(
                            AccountService.getAccessToken(linkFile).takeIf { it.isNotBlank() }
                        )
                    if (engineAccount != null && engineAccount != screenAccount) {
                        logger.info(
                            "[PLAN] screen account {} != engine account {} — relinking",
                            screenAccount, engineAccount
                        )
                        // After this unlink, the link step below can use the caller's cloudToken,
                        // but only if no stored token remains.
                        AccountService.unlink(linkFile)
                    }
                }

                // Only attempt a fresh link when the caller supplies a
                // cloudToken AND there's no usable engine-side token.
                var existingToken = AccountService.getAccessToken(linkFile)
                // A fresh link needs both conditions: no stored token and no link.
                if (existingToken.isBlank() && !AccountService.isLinked(linkFile)) {
                    val newToken = request.cloudToken?.takeIf { it.isNotBlank() }
                    if (newToken == null) {
                        // No account to refresh against — return
                        // current state instead of query-failed.
                        call.respond(ApiResponse.success(buildStatus(refreshFailed = false)))
                        return@post
                    }
                    val linked = AccountService.linkEngine(linkFile, newToken)
                    // A rejected token is reported as accountLinkInvalidated, not as a failed
                    // refresh.
                    if (!linked) {
                        call.respond(ApiResponse.success(
                            buildStatus(refreshFailed = false).copy(accountLinkInvalidated = true)
                        ))
                        return@post
                    }
                    // Re-read the token so that the checks below see what linkEngine stored.
                    existingToken = AccountService.getAccessToken(linkFile)
                }

                // The account is linked but has no usable token, so the balance cannot be queried.
                if (existingToken.isBlank()) {
                    call.respond(ApiResponse.success(getStatus(refreshFailed = true)))
                    return@post
                }

                // Pull canonical balance + apply.
                val balance = AccountService.fetchBalance(linkFile, 0L)
                // A null balance means the query failed, and it is reported as refreshFailed.
                if (balance == null) {
                    call.respond(
                        ApiResponse.success(
                            getStatus(refreshFailed = true)
                        )
                    )
                    return@post
                }

                // Lay the balance over the snapshot. accountLinked is forced true because a
                // balance was just fetched with the stored token.
                val snapshot = buildStatus(refreshFailed = false).copy(
                    documentsProcessed = balance.documentsLeft,
                    documentsLimit = balance.canUse,
                    pageLimitExceeded = balance.pageLimitExceeded,
                    accountLinked = true,
                )
                call.respond(ApiResponse.success(snapshot))
            }

            delete {
                AccountService.unlink(ServiceRegistry.accountLinkFile)
                // Reset the tier to FREE with no expiry, so the status built next reports FREE.
                PlanTier2.saveTo(ServiceRegistry.accountLinkFile, PlanTier2.FREE, null)
                call.respond(ApiResponse.success(buildStatus(refreshFailed = false)))
            }
        }
    }
}

/** Public accessor for the status snapshot. */
fun getStatus(refreshFailed: Boolean): PlanStatusResponse = buildStatus(refreshFailed)
