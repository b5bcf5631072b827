/*
 * Picks the LLM provider and model for P-Line work and keeps Google OAuth credentials fresh.
 * resolveLlm walks a fixed fallback chain over the shared SoltemexRegistry: a dedicated micro
 * provider, then the default provider with the micro model, then the provider of the session named
 * in the claims. refreshOAuthTokenIfNeeded checks a credential map's expiry, posts a refresh_token
 * grant to Google's token endpoint, and saves the merged map back under the same credential id.
 * Every failure path returns the caller's original map.
 */
package io.soltemex.server.routes

import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.soltemex.server.registry.SoltemexRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Resolve LLM for P-Line.
 *
 * 우선순위:
 * 1. micro 전용 provider가 등록되어 있으면 micro 모델과 함께 그대로 사용
 * 2. 없으면 default LLMProvider에 micro 모델을 적용
 * 3. 위 둘 다 없으면 세션 LLM (sessionManager.getSession)의 override provider를 fallback으로 사용
 */
internal fun resolveLlm(claims: PLineClaims): ResolvedLlm? {
    // The micro model pairs only with the first two providers; the session fallback uses that
    // provider's own default model instead.
    val microModel = SoltemexRegistry.modelTiers.micro

    // 우선순위 1: micro 전용 provider 등록됨 → 그대로 사용
    SoltemexRegistry.modelTiers.microProvider?.let { microProvider ->
        return ResolvedLlm(microProvider, microModel)
    }

    // 우선순위 2: default LLMProvider에 micro 모델을 적용
    SoltemexRegistry.llmProvider?.let { llmProvider ->
        return ResolvedLlm(llmProvider, microModel)
    }

    // 우선순위 3: 세션 LLM 재활용 (claims.sessionId 있을 때만)
    val sessionId = claims.sessionId ?: return null
    // An unknown session id or a session without its own provider yields null, meaning no provider
    // exists at all.
    val session = SoltemexRegistry.sessionManager.getSession(sessionId) ?: return null
    val sessionProvider = session.llmProvider ?: return null
    return ResolvedLlm(provider = sessionProvider, model = sessionProvider.defaultModel)
}

fun Route.plineRoutes() {
    route("/api/v2/pline") {
    }
}

/**
 * JWT Claims 추출: the verified exec token of the call ([ExecTokenAuthenticator]); a loopback
 * address alone proves nothing.
 */
private fun extractPLineClaims(call: ApplicationCall): PLineClaims? = ExecTokenAuthenticator.authenticate(call)

/**
 * OAuth 토큰 expires_at 체크 + Google 토큰 갱신.
 * 만료 1분 전부터 refresh_token으로 access_token/expires_at 갱신 후 업데이트된 cred 반환.
 * refresh 실패 시 원본 그대로 반환 (fail-safe).
 */
private fun refreshOAuthTokenIfNeeded(
    cred: Map<String, String>,
    credId: String,
    store: io.soltemex.platform.credential.CredentialStore
): Map<String, String> {
    // expires_at is epoch milliseconds; a missing or non-numeric value leaves the credential
    // unchanged.
    val expiresAt = cred["expires_at"]?.toLongOrNull() ?: return cred
    val now = System.currentTimeMillis()
    // Refresh starts 60 seconds early: with expiresAt = 1_000_000, any now below 940_000 skips it.
    if (now < expiresAt - 60_000) return cred  // 1분 여유

    // Blank refresh tokens and those beginning with "(reused" are never sent.
    val refreshToken = cred["refresh_token"]?.takeIf { it.isNotBlank() && !it.startsWith("(reused") }
        ?: return cred

    // clientId/clientSecret: MetaStore 설정 우선, 없으면 credential 값 사용
    val oauthCfg = SoltemexRegistry.metaStore.getOAuthAppConfig("google")
    // MetaStore app config wins over the credential's own values, field by field, ignoring blanks.
    val clientId = oauthCfg?.clientId?.takeIf { it.isNotBlank() } ?: cred["client_id"]?.takeIf { it.isNotBlank() }
    if (clientId == null) {
        println("[PLINE-OAUTH] clientId 없음 (MetaStore + credential 모두)")
        return cred
    }
    val clientSecret = oauthCfg?.clientSecret?.takeIf { it.isNotBlank() } ?: cred["client_secret"]?.takeIf { it.isNotBlank() }
        ?: run {
            println("[PLINE-OAUTH] clientSecret 없음 (MetaStore + credential 모두)")
            return cred
        }

    return try {
        val tokenUrl = URL("https://oauth2.googleapis.com/token")
        val conn = tokenUrl.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.doOutput = true
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000

        val reqBody = "client_id=${URLEncoder.encode(clientId, "UTF-8")}" +
                "&client_secret=${URLEncoder.encode(clientSecret, "UTF-8")}" +
                "&refresh_token=${URLEncoder.encode(refreshToken, "UTF-8")}" +
                "&grant_type=refresh_token"
        conn.outputStream.use { it.write(reqBody.toByteArray()) }

        // A non-2xx response keeps the old access token and returns early.
        if (conn.responseCode !in 200..299) {
            println("[PLINE-OAUTH] token refresh failed: ${conn.responseCode}")
            return cred
        }

        val respBody = conn.inputStream.bufferedReader().readText()
        conn.disconnect()

        val json = Json.parseToJsonElement(respBody).jsonObject
        val newAccessToken = json["access_token"]?.jsonPrimitive?.contentOrNull ?: return cred
        // Defaults to 3600 seconds when expires_in is absent or non-numeric; expires_in 3599 gives
        // now + 3_599_000 ms.
        val newExpiresIn = json["expires_in"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 3600L
        val newExpiresAt = System.currentTimeMillis() + (newExpiresIn * 1000)

        val updated = cred.toMutableMap().apply {
            put("access_token", newAccessToken)
            put("expires_at", newExpiresAt.toString())
            // client_id/secret 채워넣기
            // 단, 기존 값이 있으면 덮어쓰지 않음
            if (!containsKey("client_id") || this["client_id"].isNullOrBlank()) {
                put("client_id", clientId)
                put("client_secret", clientSecret)
            }
        }

        // credential store 업데이트
        val summary = store.getSummary(credId)
        // Scope, owner, project and service name come from the stored summary so saving keeps the
        // credential where it was; without a summary it is saved with USER scope.
        val scope = summary?.scope ?: io.soltemex.platform.credential.CredentialScope.USER
        store.save(
            credentialId = credId,
            scope = scope,
            ownerUserId = summary?.ownerUserId,
            projectId = summary?.projectId,
            serviceType = io.soltemex.platform.credential.CredentialServiceType.OAUTH_GOOGLE,
            serviceName = summary?.serviceName ?: "Google (Gmail/Calendar/Drive)",
            data = updated
        )

        println("[PLINE-OAUTH] token refreshed for $credId, new expires_at=$newExpiresAt")
        updated
    } catch (e: Exception) {
        println("[PLINE-OAUTH] token refresh exception: ${e.message}")
        cred
    }
}
