package io.soltemex.server.service

import io.soltemex.execution.policy.ModelPolicy
import io.soltemex.platform.crypto.JdbcMetaStore
import io.soltemex.server.config.PlanTier

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.OffsetDateTime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

import org.slf4j.LoggerFactory

/**
 * 데스크톱 계정 연결 + 세션.
 *
 * 엔진이 클라우드로 HTTP 를 보내 토큰을 교환·갱신한다.
 * - [link]    : 클라우드 access 토큰으로 refresh/access 교환·저장 (POST engine-token)
 * - [accessToken] : Bearer 발급처 — access 는 메모리, refresh 는 metaStore.
 * - [balance] : 표시용 잔액 (GET credits/me) — last-known 만 메모리.
 */
object AccountSession {

    private val log = LoggerFactory.getLogger(AccountSession::class.java)
    private val CLOUD: String get() = accountApiUrl()

    /** The account server's API base: `SOLTEMEX_ACCOUNT_URL` (system property, then environment). */
    fun accountApiUrl(): String =
        (System.getProperty("SOLTEMEX_ACCOUNT_URL") ?: System.getenv("SOLTEMEX_ACCOUNT_URL"))
            ?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: "https://www.cloud.example/api"

    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile private var access: String? = null
    @Volatile private var accessExpMs: Long = 0
    private val lock = Any()

    data class Balance(
        val credits: Long?,
        val documentsLeft: Double?,
        val canUse: Boolean?,
        val tier: String?,
        val periodEnd: String?,
        val atMs: Long,
        /** 엔진이 쓸 LLM 릴레이(`…/api/llm/v1`) — credits/me 가 내려줌.
         *  없으면 null → 엔진 기본(우리 릴레이). 엔진이 [getRelayBaseUrl] 로 참조. */
        val relayBaseUrl: String? = null,
    )

    @Volatile var lastBalance: Balance? = null
        private set

    /** 활성 계정의 LLM 릴레이 URL — credits/me 가 준 값(없으면 우리 릴레이). *.cloud.example(https) 만 신뢰. */
    fun getRelayBaseUrl(): String {
        val g = lastBalance?.relayBaseUrl
        // A relay URL given by credits/me is used only if it is https on cloud.example or a
        // subdomain; otherwise, or with no balance yet, the built-in relay is used.
        return if (g != null && isOurRelay(g)) g else "$CLOUD/llm/v1"
    }

    private fun isOurRelay(url: String): Boolean = runCatching {
        val u = java.net.URI.create(url)
        val host = u.host?.lowercase() ?: return@runCatching false
        // The dot in the suffix means a host like "xcloud.example" is rejected.
        u.scheme == "https" && (host == "cloud.example" || host.endsWith(".cloud.example"))
    }.getOrDefault(false)

    fun isLinked(metaStore: JdbcMetaStore): Boolean = metaStore.getAccountRefreshToken() != null

    fun link(metaStore: JdbcMetaStore, cloudAccessToken: String): Boolean {
        // 도달 불능이면 post 가 null 을 돌려주므로 false 로 정리한다(HTTP 200-299 만 성공).
        val res = post("$CLOUD/auth/engine-token", null, bearer = cloudAccessToken) ?: return false
        if (res.statusCode() !in 200..299) { log.warn("[ACCOUNT] engine-token status {}", res.statusCode()); return false }
        store(metaStore, res.body())
        log.info("[ACCOUNT] engine linked")
        return true
    }

    fun unlink(metaStore: JdbcMetaStore) {
        synchronized(lock) {
            metaStore.setAccountRefreshToken(null)
            // Clearing lastBalance also sends getRelayBaseUrl back to the built-in relay.
            access = null; accessExpMs = 0; lastBalance = null
        }
        DesktopAccounts.clearActive()
    }

    /** 유효 access 토큰 — 만료 임박이면 refresh 로 갈아끼움. 400/401 이면 refresh 토큰을 지운다. 실패 시 빈 문자열. */
    fun accessToken(metaStore: JdbcMetaStore): String {
        val now = System.currentTimeMillis()
        // A token is treated as expired one minute early, so a request is not sent with a token
        // that expires in flight.
        access?.let { if (now < accessExpMs - 60_000) return it }
        synchronized(lock) {
            // Checked again under the lock so threads that waited do not each refresh; only the
            // first one does.
            access?.let { if (System.currentTimeMillis() < accessExpMs - 60_000) return it }
            val refresh = metaStore.getAccountRefreshToken() ?: return ""
            // 도달 불능이면 예외 대신 빈 문자열 — 호출부가 안전하게 실패 처리한다.
            val res = post("$CLOUD/auth/refresh",
                """{"refreshToken":${JsonPrimitive(refresh)}}""", null) ?: return ""
            // 400/401 drop the stored refresh token, so isLinked becomes false until link runs
            // again.
            if (res.statusCode() == 401 || res.statusCode() == 400) {
                log.warn("[ACCOUNT] refresh rejected ({}) — unlinking", res.statusCode())
                metaStore.setAccountRefreshToken(null)
                return ""
            }
            // 그 외 실패(5xx 등)는 refresh 토큰을 그대로 두어 다음에 재시도할 수 있게 한다.
            if (res.statusCode() !in 200..299) return ""
            store(metaStore, res.body())
            return access ?: ""
        }
    }

    /** 표시용 잔액 — caller 가 캐시 신선도를 지정. */
    fun balance(metaStore: JdbcMetaStore, maxAgeMs: Long): Balance? {
        val cached = lastBalance
        // With maxAgeMs 0 a cached value is returned only if it was taken in the same millisecond.
        if (cached != null && System.currentTimeMillis() - cached.atMs <= maxAgeMs) return cached
        val at = accessToken(metaStore).ifBlank { return null }
        val res = try {
            val req = HttpRequest.newBuilder().uri(URI.create("$CLOUD/credits/me"))
                .header("Authorization", "Bearer $at").timeout(Duration.ofSeconds(10)).GET().build()
            http.send(req, HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) { log.warn("[ACCOUNT] credits/me unreachable: {}", e.message); return null }
        if (res.statusCode() !in 200..299) { log.warn("[ACCOUNT] credits/me status {}", res.statusCode()); return null }
        // A malformed body throws to the caller; the sync thread catches and logs it.
        val o = json.parseToJsonElement(res.body()).jsonObject
        // Only JSON strings count; a numeric tier or periodEnd becomes null.
        fun str(k: String): String? = o[k]?.jsonPrimitive?.takeIf { it.isString }?.content
        return Balance(
            credits = o["credits"]?.jsonPrimitive?.longOrNull,
            documentsLeft = o["documentsLeft"]?.jsonPrimitive?.content?.toDoubleOrNull(),
            canUse = o["canUse"]?.jsonPrimitive?.content?.toBooleanStrictOrNull(),
            tier = str("tier"),
            periodEnd = str("periodEnd"),
            atMs = System.currentTimeMillis(),
            relayBaseUrl = str("relayBaseUrl"),
        ).also { lastBalance = it; savePlan(metaStore, it); applyModelPolicy(metaStore, o["modelPolicy"]) }
    }

    /** 서버가 내려준 모델 정책을 적용+저장. 없거나 손상이면 기존 유지. */
    private fun applyModelPolicy(metaStore: JdbcMetaStore, el: JsonElement?) {
        val o = el as? JsonObject ?: return
        try {
            // The persister is set before apply so it is in place if apply saves.
            ModelPolicy.persister = { metaStore.setModelPolicy(it) }
            ModelPolicy.apply(o, "server")
        } catch (e: Exception) {
            log.warn("[MODEL-POLICY] apply failed (kept previous): {}", e.message)
        }
    }

    /** 콜드 스타트 복원 — 저장된 정책을 적용. */
    fun restoreModelPolicy(metaStore: JdbcMetaStore) {
        try {
            ModelPolicy.persister = { metaStore.setModelPolicy(it) }
            ModelPolicy.restore(metaStore.getModelPolicy())
        } catch (e: Exception) {
            log.warn("[MODEL-POLICY] restore failed (built-in table): {}", e.message)
        }
    }

    /** 본체가 준 플랜/만료를 엔진 로컬에 저장 — 현재 값과 같으면 건너뜀. */
    private fun savePlan(metaStore: JdbcMetaStore, b: Balance) {
        // An unknown tier wire value saves nothing.
        val tier = PlanTier.fromWire(b.tier) ?: return
        // An unparsable periodEnd becomes null and is compared and saved as null.
        val end = b.periodEnd?.let { runCatching { java.time.OffsetDateTime.parse(it).toInstant() }.getOrNull() }
        if (tier == PlanTier.current() && end == PlanTier.periodEnd()) return
        PlanTier.save(metaStore, tier, end)
        log.info("[ACCOUNT] plan {} until {}", tier.wire, end)
    }

    /** 플랜/정책 주기 갱신 — 부팅 후 지연을 두고 1회, 이후 1h 주기. accessToken 이 refresh 로 산다.
     *  실패는 로그만 남기고 다음 주기에 재시도. */
    @Volatile private var planSyncStarted = false
    private const val PLAN_SYNC_MS = 60 * 60 * 1000L
    // 부팅 후 첫 강제 갱신(/credits/me)까지의 지연.
    private const val STARTUP_SYNC_DELAY_MS = 15_000L
    fun startPlanSync(metaStore: JdbcMetaStore) {
        // Later calls return without starting another thread.
        if (planSyncStarted) return
        planSyncStarted = true
        val t = Thread({
            // An interrupt during the startup delay ends the thread before any sync.
            try { Thread.sleep(STARTUP_SYNC_DELAY_MS) } catch (_: InterruptedException) { return@Thread }
            // maxAgeMs 0 forces a fresh credits/me call; an unlinked engine makes no request.
            try { if (isLinked(metaStore)) balance(metaStore, 0) } catch (e: Exception) {
                log.warn("[ACCOUNT] startup plan sync failed: {}", e.message)
            }
            while (true) {
                try { Thread.sleep(PLAN_SYNC_MS) } catch (_: InterruptedException) { break }
                try { if (isLinked(metaStore)) balance(metaStore, 0) } catch (e: Exception) {
                    log.warn("[ACCOUNT] plan sync failed: {}", e.message)
                }
            }
        }, "soltemex-plan-sync").apply { isDaemon = true }
        t.start()
    }

    private fun store(metaStore: JdbcMetaStore, body: String) {
        val o = json.parseToJsonElement(body).jsonObject
        // Both tokens are required; if either is missing, nothing is stored and the earlier state
        // stays.
        val a = o["accessToken"]?.jsonPrimitive?.content ?: return
        val r = o["refreshToken"]?.jsonPrimitive?.content ?: return
        metaStore.setAccountRefreshToken(r)
        access = a
        // With no readable exp claim, the token is assumed to live 25 minutes from now.
        accessExpMs = jwtExpMs(a) ?: (System.currentTimeMillis() + 25 * 60_000)
        // 데스크톱 계정 기억 — 재연결용. userId 는 engine-token 응답 필드, 없으면 access JWT 의 sub.
        val id = o["userId"]?.jsonPrimitive?.content ?: accountIdOf(a)
        if (id != null) {
            val email = o["email"]?.jsonPrimitive?.content ?: claim(a, "email")
            val alias = o["alias"]?.jsonPrimitive?.content
            DesktopAccounts.bind(id, email, alias)
        }
    }

    /** access JWT 의 sub(account id). 디코드 실패 시 null. */
    fun accountIdOf(token: String?): String? = token?.let { claim(it, "sub") }

    private fun claim(token: String, name: String): String? = runCatching {
        // Base64url padding is restored to a multiple of 4, e.g. a 10-char payload gets two '='.
        val payload = token.split(".")[1].padEnd(token.split(".")[1].length.let { (it + 3) / 4 * 4 }, '=')
        val bytes = java.util.Base64.getUrlDecoder().decode(payload)
        json.parseToJsonElement(String(bytes, Charsets.UTF_8))
            .jsonObject[name]?.let { (it as? JsonPrimitive)?.content }
    }.getOrNull()

    private fun jwtExpMs(token: String): Long? = runCatching {
        val parts = token.split(".")
        val payload = parts[1].padEnd((parts[1].length + 3) / 4 * 4, '=')
        val bytes = java.util.Base64.getUrlDecoder().decode(payload)
        val obj = json.parseToJsonElement(String(bytes, Charsets.UTF_8)).jsonObject
        ((obj["exp"] as? JsonPrimitive)?.longOrNull)?.times(1000)
    }.getOrNull()

    /** 클라우드 POST — 도달 불능/IO 오류는 예외를 던지지 않고 null 로 정리해 호출부가 안전하게 실패 처리. */
    private fun post(url: String, body: String?, bearer: String?): java.net.http.HttpResponse<String>? {
        return try {
            val b = HttpRequest.newBuilder().uri(URI.create(url)).timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
            if (bearer != null) b.header("Authorization", "Bearer $bearer")
            // A null body is sent as an empty POST body.
            http.send(b.POST(HttpRequest.BodyPublishers.ofString(body ?: "")).build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: Exception) {
            // Only the path after the cloud base is logged, e.g. "/auth/refresh".
            log.warn("[ACCOUNT] {} unreachable: {}", url.substringAfter(CLOUD), e.message)
            null
        }
    }
}
