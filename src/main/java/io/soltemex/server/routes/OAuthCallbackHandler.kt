package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.soltemex.platform.credential.CredentialScope
import io.soltemex.platform.credential.CredentialServiceType
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.UUID

/**
 * Google OAuth 2.0 authorization code callback.
 *
 * Google redirects the user here with `?code=..&state=..` after consent. We
 * exchange the code for tokens via Google's token endpoint, then persist the
 * full token bundle as one OAUTH_GOOGLE credential.
 */
suspend fun ApplicationCall.handleOAuthGoogleCallback() {
    // Both headers ask browsers and proxies not to cache this response, since the redirect target
    // carries a one-time code and state.
    response.headers.append("Cache-Control", "no-store, no-cache, must-revalidate")
    response.headers.append("Pragma", "no-cache")

    // Logs the number of pending states and every query parameter with its first value cut to 20
    // characters, so a full authorization code never reaches the log.
    println("[OAUTH-GOOGLE] /callback hit — pendingStates=${OAuthRoutes.stateStore.size}, allParams=${request.queryParameters.entries().map { "${it.key}=${it.value.firstOrNull()?.take(20)}" }}")

    val code = parameters["code"]
    val state = parameters["state"]
    val errParam = parameters["error"]

    // A provider-side refusal, such as the user declining consent, arrives as an error parameter
    // and is answered with 400 before any state is consumed.
    if (errParam != null) {
        println("[OAUTH-GOOGLE] /callback Google denied: $errParam")
        respondText("Google OAuth denied: $errParam", status = HttpStatusCode.BadRequest); return
    }
    if (code.isNullOrBlank() || state.isNullOrBlank()) {
        respondText("Missing code or state", status = HttpStatusCode.BadRequest); return
    }

    // Consume the pending state (CSRF check)
    OAuthRoutes.evictExpiredStates()
    // Removing the entry instead of reading it makes each state single-use: a replayed callback
    // with the same state finds nothing and gets the 400 below.
    val pending = OAuthRoutes.stateStore.remove(state) ?: run {
        println("[OAUTH-GOOGLE] /callback unknown state — CSRF or expired")
        respondText("Invalid or expired state — please retry", status = HttpStatusCode.BadRequest); return
    }

    // The registered app config is looked up only when the flow was started with the user's own
    // client id; otherwise sysConfig stays null.
    val sysConfig = if (pending.ownClientId == null) ServiceRegistry.oauthAppRegistry.findConfig("google") else null
    val clientId = pending.ownClientId ?: sysConfig?.clientId
    // With an own client id but no own secret, the secret comes out null because sysConfig was
    // never loaded, and the blank check below answers 503.
    val clientSecret = pending.ownClientSecret ?: sysConfig?.clientSecret

    val redirectUri = pending.redirectUri

    if (clientId.isNullOrBlank() || clientSecret.isNullOrBlank()) {
        respondText("Google OAuth app config 미등록 (soltemex_meta DB)", status = HttpStatusCode.ServiceUnavailable)
        return
    }

    // A non-numeric userId becomes null here; the credential is then saved with no owner, and the
    // replacement lookup below lists under -1.
    val user = pending.userId.toLongOrNull()

    // Token exchange — direct HTTP POST to oauth2.googleapis.com/token
    val tokenResponse = try {
        val formFields = listOf(
            "code" to code,
            "client_id" to clientId,
            "client_secret" to clientSecret,
            "redirect_uri" to redirectUri,
            "grant_type" to "authorization_code",
        )
        val formBody = formFields.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        val uri = URI.create(OAuthEndpoints.googleTokenUrl)
        val req = HttpRequest.newBuilder()
            .uri(uri).timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(formBody)).build()
        val client = HttpClient.newHttpClient()
        val resp = client.send(req, HttpResponse.BodyHandlers.ofString())
        // Any non-2xx status ends the request with 502 and echoes the token endpoint's status and
        // body to the browser.
        if (resp.statusCode() !in 200..299) {
            println("[OAUTH-GOOGLE] token exchange failed ${resp.statusCode()}: ${resp.body()}")
            respondText("Token exchange failed: ${resp.statusCode()} — ${resp.body()}", status = HttpStatusCode.BadGateway); return
        }
        // A body that is not a JSON object throws here and is caught below, giving 500 like
        // network and timeout failures.
        Json.parseToJsonElement(resp.body()).jsonObject
    } catch (e: Exception) {
        println("[OAUTH-GOOGLE] token exchange exception: ${e.message}")
        respondText("Token exchange error: ${e.message}", status = HttpStatusCode.InternalServerError); return
    }

    val access = tokenResponse["access_token"]?.jsonPrimitive?.content
    val refresh = tokenResponse["refresh_token"]?.jsonPrimitive?.content
    // A missing or non-numeric expires_in falls back to one hour; for example, 3599 gives
    // expires_at = now + 3,599,000 ms.
    val expiresIn = tokenResponse["expires_in"]?.jsonPrimitive?.content?.toLongOrNull() ?: 3600L
    // When the token response has no scope field, the scope recorded at the start of the flow is
    // stored instead.
    val scopeFromMeta = tokenResponse["scope"]?.jsonPrimitive?.content ?: pending.scopeRequest

    if (access == null) {
        respondText("No access_token in response", status = HttpStatusCode.BadGateway); return
    }

    // Persist as single OAUTH_GOOGLE credential
    val store = ServiceRegistry.credentialStore ?: run {
        respondText("CredentialStore unavailable", status = HttpStatusCode.ServiceUnavailable); return
    }
    // The id is "cred-" plus the first 8 characters of a random UUID, for example cred-3f2a9c1e.
    val credId = "cred-" + UUID.randomUUID().toString().take(8)
    val expiresAt = System.currentTimeMillis() + expiresIn * 1000

    // Fetch the user's email from Google's userinfo endpoint. Best-effort:
    // if the lookup fails, fall through with no email field.
    val email: String? = try {
        // The new access token is used at once as a bearer token to read the account's email, with
        // 5-second connect and read timeouts.
        val uri = URI("${OAuthEndpoints.googleApiUrl}/oauth2/v2/userinfo")
        val conn = uri.toURL().openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", "Bearer $access")
        conn.connectTimeout = 5000; conn.readTimeout = 5000
        // Only a 200 response is read; any other status or any exception yields a null email, and
        // the flow continues without it.
        if (conn.responseCode == 200) {
            val body = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            // Tiny JSON field extraction
            Regex("\"email\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
        } else null
    } catch (_: Exception) { null }
    println("[OAUTH-GOOGLE] /callback userinfo email=$email")

    // refresh_token is always present in this map: when the response omits it, a fixed explanatory
    // text is stored in its place.
    val fields = mutableMapOf<String, String>(
        "access_token" to access,
        "refresh_token" to (refresh ?: "(reused — Google did not return refresh_token; revoke + re-consent for new one)"),
        "expires_at" to expiresAt.toString(),
        "scope" to scopeFromMeta,
        "token_type" to (tokenResponse["token_type"]?.jsonPrimitive?.content ?: "Bearer"),
        "client_id" to clientId,
        "client_secret" to clientSecret,
    )
    if (email != null) fields["email"] = email

    // Own-client 흐름이면 같은 (client_id + email) 조합 기존 credential 자동 교체
    if (pending.ownClientId != null && email != null) {
        // runCatching swallows any listing, decrypting or deleting failure, so the new credential
        // is still saved even if old ones remain.
        runCatching {
            val existing = store.list(user ?: -1L, pending.projectId)
            existing.filter { it.serviceType == CredentialServiceType.OAUTH_GOOGLE }
                .filter { summary ->
                    val f = store.getDecrypted(summary.credentialId)
                    f != null && f["client_id"] == pending.ownClientId &&
                        f["email"].equals(email, ignoreCase = true)
                }
                .forEach { summary ->
                    store.delete(summary.credentialId)
                    println("[OAUTH-GOOGLE] replaced previous own-client credential ${summary.credentialId}")
                }
        }
    }

    // Own-client credentials are labelled with the email, or a fixed suffix when it is unknown;
    // system-app credentials get one fixed label.
    val displayName = if (pending.ownClientId != null) {
        "Google 캘린더·드라이브" + (if (email != null) " ($email)" else " (내 클라이언트)")
    } else {
        "Google (Gmail/Calendar/Drive)"
    }
    // The credential is always user-scoped, tied to the project recorded in the pending state, and
    // holds the whole token bundle plus the client id and secret.
    store.save(
        credentialId = credId,
        scope = CredentialScope.USER,   // PERSONAL for the auth user
        ownerUserId = user,
        projectId = pending.projectId,
        serviceType = CredentialServiceType.OAUTH_GOOGLE,
        serviceName = displayName,
        data = fields,
    )

    println("[OAUTH-GOOGLE] /callback success: user=${pending.userId} cred=$credId scopes=${scopeFromMeta.length}c expires_at=$expiresAt")

    // Finishing hands the new credential id and the origin saved at flow start to
    // completeConnection, which produces the final response.
    completeConnection(this, "google", credId, pending.returnOrigin)
}

/**
 * Authorization-code callback of the Microsoft and Kakao connections: trades the code at
 * [tokenUrl] with the OAuth app registered for [provider] and saves the tokens as one
 * [serviceType] credential of the user who started the flow.
 */
suspend fun ApplicationCall.handleOAuthProviderCallback(
    provider: String,
    tokenUrl: String,
    serviceType: CredentialServiceType,
    displayName: String,
) {
    response.headers.append("Cache-Control", "no-store, no-cache, must-revalidate")
    // As in the Google handler, a provider error parameter is answered with 400 before the pending
    // state is touched.
    parameters["error"]?.let {
        respondText("$provider OAuth denied: $it", status = HttpStatusCode.BadRequest); return
    }
    val code = parameters["code"]
    val state = parameters["state"]
    if (code.isNullOrBlank() || state.isNullOrBlank()) {
        respondText("Missing code or state", status = HttpStatusCode.BadRequest); return
    }
    OAuthRoutes.evictExpiredStates()
    // A relay state is "<nonce>.<callback URL>"; the store is keyed by the nonce alone.
    val pending = OAuthRoutes.stateStore.remove(state.substringBefore('.')) ?: run {
        respondText("Invalid or expired state — please retry", status = HttpStatusCode.BadRequest); return
    }
    // Config is keyed by the provider name passed in, and a missing entry or blank client id is
    // answered with 503.
    val config = ServiceRegistry.oauthConfigs()[provider]
    if (config == null || config.clientId.isBlank()) {
        respondText("$provider OAuth app config 미등록 (soltemex_meta DB)", status = HttpStatusCode.ServiceUnavailable); return
    }
    val store = ServiceRegistry.credentialStore ?: run {
        respondText("CredentialStore unavailable", status = HttpStatusCode.ServiceUnavailable); return
    }

    // Unlike the Google flow, the client id and secret always come from the registered app config;
    // no per-user client is used here.
    val formBody = listOf(
        "grant_type" to "authorization_code",
        "code" to code,
        "client_id" to config.clientId,
        "client_secret" to config.clientSecret,
        "redirect_uri" to pending.redirectUri,
    ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
    val tokenResponse = try {
        val req = HttpRequest.newBuilder()
            .uri(URI.create(tokenUrl)).timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(formBody)).build()
        // A fresh HttpClient is built for each exchange, with the same 15-second request timeout
        // as the Google path.
        val resp = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString())
        if (resp.statusCode() !in 200..299) {
            println("[OAUTH-${provider.uppercase()}] token exchange failed ${resp.statusCode()}: ${resp.body()}")
            respondText("Token exchange failed: ${resp.statusCode()} — ${resp.body()}", status = HttpStatusCode.BadGateway); return
        }
        Json.parseToJsonElement(resp.body()).jsonObject
    } catch (e: Exception) {
        respondText("Token exchange error: ${e.message}", status = HttpStatusCode.InternalServerError); return
    }
    // A missing access_token ends the request with 502 and nothing is saved.
    val access = tokenResponse["access_token"]?.jsonPrimitive?.content ?: run {
        respondText("No access_token in response", status = HttpStatusCode.BadGateway); return
    }
    val expiresIn = tokenResponse["expires_in"]?.jsonPrimitive?.content?.toLongOrNull() ?: 3600L
    val fields = mutableMapOf(
        "access_token" to access,
        "expires_at" to (System.currentTimeMillis() + expiresIn * 1000).toString(),
        "scope" to (tokenResponse["scope"]?.jsonPrimitive?.content ?: pending.scopeRequest),
        "token_type" to (tokenResponse["token_type"]?.jsonPrimitive?.content ?: "Bearer"),
        "client_id" to config.clientId,
        "client_secret" to config.clientSecret,
    )
    // refresh_token is added only when the provider returns one, so consumers of these credentials
    // must handle its absence.
    tokenResponse["refresh_token"]?.jsonPrimitive?.content?.let { fields["refresh_token"] = it }

    val credId = "cred-" + UUID.randomUUID().toString().take(8)
    store.save(
        credentialId = credId,
        scope = CredentialScope.USER,
        ownerUserId = pending.userId.toLongOrNull(),
        projectId = pending.projectId,
        serviceType = serviceType,
        serviceName = displayName,
        data = fields,
    )
    println("[OAUTH-${provider.uppercase()}] /callback success: user=${pending.userId} cred=$credId")
    // The provider name is passed through so completeConnection can tell which connection
    // finished.
    completeConnection(this, provider, credId, pending.returnOrigin)
}
