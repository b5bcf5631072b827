package io.soltemex.server.service

import io.soltemex.platform.crypto.CryptoKey
import io.soltemex.server.config.PlanTier
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.slf4j.LoggerFactory

/**
 * Engine side of the account linkage. The central server owns
 * identity and credits; the engine links with a one-time passcode
 * and keeps only a refresh token in the crypto store. Short-lived
 * access tokens are cached in memory only.
 */
object AccountService {

    private val LOG = LoggerFactory.getLogger(AccountService::class.java)

    private val CLOUD: String get() = accountApiUrl()

    /** The account server's API base: `SOLTEMEX_ACCOUNT_URL` (system property, then environment). */
    fun accountApiUrl(): String =
        (System.getProperty("SOLTEMEX_ACCOUNT_URL") ?: System.getenv("SOLTEMEX_ACCOUNT_URL"))
            ?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://www.corp.example/api"

    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    data class Balance(
        val credits: Long?,
        val documentsLeft: Double?,
        val canUse: Boolean?,
        val tier: String?,
        val periodEnd: String?,
        /** Client-side sync time. */
        val atMs: Long,
        /** Server-assigned relay base URL. */
        val relayBaseUrl: String? = null,
    )

    /**
     * Base URL the LLM client should use: the relay URL from the last
     * credits/me sync when it is an https URL on the trusted host,
     * otherwise the default endpoint.
     */
    fun resolveBaseUrl(): String {
        val relay = cachedBalance?.relayBaseUrl
        if (relay != null && isTrustedHost(relay)) return relay
        return "$CLOUD/llm/v1"
    }

    private fun isTrustedHost(url: String): Boolean =
        runCatching {
            // Malformed URLs throw inside runCatching and count as untrusted.
            val uri = URI.create(url)
            uri.host?.lowercase()?.let {
                // Requires https and either the exact host or a subdomain; a host such as
                // "xcorp.example" fails the dot-prefixed suffix test.
                uri.scheme == "https" && (it == "corp.example" || it.endsWith(".corp.example"))
            } ?: false
        }.getOrDefault(false)

    @Volatile
    private var cachedToken: String? = null

    @Volatile
    private var tokenExpiryMs: Long = 0
    private val stateLock = Any()

    @Volatile
    private var cachedBalance: Balance? = null

    @Volatile
    private var planSyncStarted = false

    fun isLinked(key: CryptoKey): Boolean = key.getRefreshToken() != null

    /**
     * Exchanges a one-time passcode for a refresh token and stores it.
     * Returns false (and links nothing) on any failure.
     */
    fun linkEngine(key: CryptoKey, passcode: String): Boolean {
        // The passcode travels as the bearer credential with an empty body.
        val body = postJson("$CLOUD/auth/engine-token", null, passcode)
            ?: return false
        if (body.statusCode() !in 200..299) {
            LOG.warn("[ACCOUNT] engine-token status {}", body.statusCode())
            return false
        }
        storeTokens(key, body.body())
        LOG.info("[ACCOUNT] engine linked")
        return true
    }

    fun unlink(key: CryptoKey) {
        // Cleared together under the lock so a concurrent refresh cannot see a half-reset state.
        synchronized(stateLock) {
            key.setRefreshToken(null)
            cachedToken = null
            tokenExpiryMs = 0
            cachedBalance = null
        }
        DesktopAccountService.logout()
    }

    /** Returns a valid access token, refreshing if needed; empty if unlinked or the refresh fails. */
    fun getAccessToken(key: CryptoKey): String {
        // Refreshes 60 s early: with exp at 12:00:00 the cached token is served only until
        // 11:59:00, so a token never expires mid-request. The unlocked check skips the lock on the
        // common path.
        cachedToken?.let { if (System.currentTimeMillis() < tokenExpiryMs - 60_000) return it }
        synchronized(stateLock) {
            // Re-checked under the lock so threads that queued behind a refresh reuse its result
            // instead of refreshing again.
            cachedToken?.let { if (System.currentTimeMillis() < tokenExpiryMs - 60_000) return it }
            val existing = key.getRefreshToken() ?: return ""
            val body = postJson(
                "$CLOUD/auth/refresh",
                """{"refreshToken":${JsonPrimitive(existing)}}""",
                null,
            ) ?: return ""
            when (body.statusCode()) {
                in 200..299 -> {
                    storeTokens(key, body.body())
                    return cachedToken ?: ""
                }
                // Clearing the stored refresh token makes isLinked false, so the plan sync loop
                // stops fetching.
                401, 400 -> {
                    // Refresh token rejected — unlink locally.
                    LOG.warn("[ACCOUNT] refresh rejected ({}) — unlinking", body.statusCode())
                    key.setRefreshToken(null)
                }
                else -> Unit // transient; keep refresh token, retry later
            }
            return ""
        }
    }

    /** Last synced balance. */
    fun getCachedBalance(): Balance? = cachedBalance

    /**
     * Fetches (or reuses a fresh-enough cached) balance. Returns null
     * while unlinked or the central server is unreachable.
     */
    fun fetchBalance(key: CryptoKey, maxAgeMs: Long): Balance? {
        cachedBalance?.let {
            // A maxAgeMs of 0 reuses only a balance stamped in the same millisecond, so plan sync
            // always fetches.
            if (System.currentTimeMillis() - it.atMs <= maxAgeMs) return it
        }
        val token = getAccessToken(key)
        if (token.isBlank()) return null

        val body = try {
            httpClient.send(
                HttpRequest.newBuilder(URI.create("$CLOUD/credits/me"))
                    .header("Authorization", "Bearer $token")
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build(),
                HttpResponse.BodyHandlers.ofString(),
            )
        } catch (e: Exception) {
            LOG.warn("[ACCOUNT] credits/me unreachable: {}", e.message)
            return null
        }
        if (body.statusCode() !in 200..299) {
            LOG.warn("[ACCOUNT] credits/me status {}", body.statusCode())
            return null
        }

        // A body that is not a JSON object throws out of fetchBalance; the plan sync loop catches
        // and logs it.
        val obj = json.parseToJsonElement(body.body()).jsonObject
        val fresh = Balance(
            credits = obj["credits"]?.jsonPrimitive?.longOrNull,
            documentsLeft = obj["documentsLeft"]?.jsonPrimitive?.content?.toDoubleOrNull(),
            canUse = obj["canUse"]?.jsonPrimitive?.content?.toBooleanStrictOrNull(),
            tier = obj["tier"]?.jsonPrimitive?.primitiveString(),
            periodEnd = obj["periodEnd"]?.jsonPrimitive?.primitiveString(),
            atMs = System.currentTimeMillis(),
            relayBaseUrl = obj["relayBaseUrl"]?.jsonPrimitive?.primitiveString(),
        )
        cachedBalance = fresh
        // The balance is cached before the plan and policy steps, so a failure in either still
        // leaves it visible.
        syncPlan(key, fresh)
        // credits/me piggybacks the model policy —
        // apply it best-effort; a malformed block keeps the current table.
        applyModelPolicy(key, obj["modelPolicy"])
        return fresh
    }

    private fun applyModelPolicy(key: CryptoKey, block: JsonElement?) {
        // An absent, null or non-object block leaves the current policy untouched.
        val req = block as? JsonObject ?: return
        try {
            // The persister is installed before apply so the applied policy is saved through this
            // key.
            io.soltemex.execution.policy.ModelPolicy.persister = { v -> key.saveModelPolicy(v) }
            io.soltemex.execution.policy.ModelPolicy.apply(
                req,
                "server",
            )
        } catch (e: Exception) {
            LOG.warn("[MODEL-POLICY] apply failed (kept previous): {}", e.message)
        }
    }

    /** Restores the last stored policy (built-in table is the fallback). */
    fun restorePolicy(key: CryptoKey) {
        try {
            io.soltemex.execution.policy.ModelPolicy.persister = { v -> key.saveModelPolicy(v) }
            io.soltemex.execution.policy.ModelPolicy.restore(key.loadModelPolicy())
        } catch (e: Exception) {
            LOG.warn("[MODEL-POLICY] restore failed (built-in table): {}", e.message)
        }
    }

    /**
     * Keeps the engine's stored plan tier and period end in step with
     * the account; saves only when either changed.
     */
    private fun syncPlan(key: CryptoKey, balance: Balance) {
        // An unrecognised tier changes nothing.
        val tier = PlanTier.fromWire(balance.tier) ?: return
        val periodEndMs = balance.periodEnd
            ?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() }
        // Saves only when tier or expiry differs from what is stored.
        if (tier == PlanTier.tierAt() && periodEndMs == PlanTier.tierExpiry) return
        PlanTier.saveTo(key, tier, periodEndMs)
        LOG.info("[ACCOUNT] plan {} until {}", tier.wire, periodEndMs)
    }

    /**
     * Keeps the plan flag current with no user interaction: a sync
     * shortly after startup, then hourly, while linked. Runs on a
     * daemon thread; started once.
     */
    fun startPlanSync(key: CryptoKey) {
        if (planSyncStarted) return
        planSyncStarted = true
        Thread({ runPlanSyncLoop(key) }, "corp-plan-sync").apply {
            // A daemon thread does not keep the JVM alive at shutdown.
            isDaemon = true
            start()
        }
    }

    private fun runPlanSyncLoop(key: CryptoKey) {
        try {
            // An interrupt during either sleep ends the loop.
            Thread.sleep(STARTUP_DELAY_MS)
        } catch (_: InterruptedException) {
            return
        }
        try {
            if (isLinked(key)) fetchBalance(key, 0)
        } catch (e: Exception) {
            LOG.warn("[ACCOUNT] startup plan sync failed: {}", e.message)
        }
        while (true) {
            try {
                Thread.sleep(PLAN_SYNC_INTERVAL_MS)
            } catch (_: InterruptedException) {
                return
            }
            try {
                if (isLinked(key)) fetchBalance(key, 0)
            } catch (e: Exception) {
                LOG.warn("[ACCOUNT] plan sync failed: {}", e.message)
            }
        }
    }

    private const val PLAN_SYNC_INTERVAL_MS = 3_600_000L
    private const val STARTUP_DELAY_MS = 15_000L

    private val json = Json { ignoreUnknownKeys = true }

    private fun storeTokens(key: CryptoKey, body: String) {
        val obj = json.parseToJsonElement(body).jsonObject
        // Missing either token returns before anything is written, leaving the stored refresh
        // token and cached access token as they were.
        val access = obj["accessToken"]?.jsonPrimitive?.content ?: return
        val refresh = obj["refreshToken"]?.jsonPrimitive?.content ?: return
        key.setRefreshToken(refresh)
        cachedToken = access
        // Without a readable exp claim the token is treated as valid for 25 minutes, which the 60
        // s margin shortens to 24.
        tokenExpiryMs = tokenExpiryMillis(access) ?: (System.currentTimeMillis() + 25 * 60_000)
        // Identity comes from the response's userId / email when present,
        // otherwise from the access JWT's 'sub' / 'email' claims, and is
        // bound to the desktop account layer.
        val userId = obj["userId"]?.jsonPrimitive?.content ?: getSubject(access)
        if (userId != null) {
            val email = obj["email"]?.jsonPrimitive?.content
                ?: claimString(access, "email")
            val alias = obj["alias"]?.jsonPrimitive?.content
            DesktopAccountService.bindAccount(userId, email, alias)
        }
    }

    /**
     * Subject (account id) of an access JWT, or null. The signature is
     * not verified here.
     */
    fun getSubject(token: String?): String? =
        token?.let { claimString(it, "sub") }

    private fun claimString(token: String, claim: String): String? = runCatching {
        // A token with no '.' throws here and yields null.
        val payload = token.split(".")[1]
        // Restores Base64 padding stripped by JWT encoding; a 10-char payload becomes (10+3)/4*4 =
        // 12 chars, with two '=' appended.
        val padded = payload.padEnd((payload.length + 3) / 4 * 4, '=')
        val decoded = String(Base64.getUrlDecoder().decode(padded), Charsets.UTF_8)
        json.parseToJsonElement(decoded)
            .jsonObject[claim]?.jsonPrimitive?.content
    }.getOrNull()

    /** JWT exp claim (epoch millis), or null when it can't be read. */
    private fun tokenExpiryMillis(token: String): Long? = runCatching {
        val payload = token.split(".")[1]
        val padded = payload.padEnd((payload.length + 3) / 4 * 4, '=')
        val decoded = String(Base64.getUrlDecoder().decode(padded), Charsets.UTF_8)
        json.parseToJsonElement(decoded)
            .jsonObject["exp"]?.jsonPrimitive?.longOrNull?.times(1000)
    }.getOrNull()

    private fun postJson(url: String, body: String?, bearer: String?): HttpResponse<String>? =
        try {
            val req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .apply { bearer?.let { header("Authorization", "Bearer $it") } }
                .POST(HttpRequest.BodyPublishers.ofString(body ?: ""))
                .build()
            httpClient.send(req, HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            // Logs only the path after the API prefix.
            LOG.warn("[ACCOUNT] {} unreachable: {}", url.substringAfter(CLOUD), e.message)
            null
        }

    private fun JsonPrimitive.primitiveString(): String? =
        if (isString) content else null
}
