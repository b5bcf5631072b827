/*
 * Builds a plain-text MIME message, base64url-encodes it and posts it to the Gmail send endpoint
 * with the credential stored for the given user id. send resolves the stored Google credential,
 * and accessToken supplies either the stored token or one renewed from the refresh token while the
 * request is built. Every failure, from a missing store to a non-2xx reply, becomes a failed
 * Result because the whole body runs inside runCatching.
 */
package io.soltemex.governor

import io.soltemex.platform.credential.CredentialServiceType
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.routes.OAuthEndpoints
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Sends mail through the Gmail API with the Google account a user connected (`/oauth/google`,
 * credential OAUTH_GOOGLE with the gmail.send scope). An expired access token is renewed with the
 * stored refresh token first.
 */
object GmailSender {

    /**
     * One client is shared by all calls; its 10-second connect timeout is separate from the
     * per-request timeouts set below.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /**
     * Sends a plain-text mail from the Google account of user [orgId]; the result holds Gmail's
     * message id.
     */
    fun send(to: String, subject: String, body: String, orgId: Long? = null): Result<String> = runCatching {
        val store = ServiceRegistry.credentialStore ?: error("CredentialStore unavailable")
        val userId = orgId ?: error("No user to send as")
        val credId = store.findByServiceType(CredentialServiceType.OAUTH_GOOGLE, userId)
            ?: error("No Google account connected — connect one under Settings → Connections")
        val fields = store.getDecrypted(credId) ?: error("Google credential $credId unreadable")

        // Rejecting CR and LF stops the recipient from adding header lines. The subject goes into
        // a base64 encoded word, so line breaks inside it stay encoded.
        require('\r' !in to && '\n' !in to) { "Recipient must not contain line breaks" }
        // Subject and body are encoded as UTF-8 bytes to match the declared charset; the MIME
        // encoder wraps the body's base64 at 76 characters with CRLF.
        val mime = "To: $to\r\n" +
            "Subject: =?UTF-8?B?${Base64.getEncoder().encodeToString(subject.toByteArray())}?=\r\n" +
            "MIME-Version: 1.0\r\n" +
            "Content-Type: text/plain; charset=UTF-8\r\n" +
            "Content-Transfer-Encoding: base64\r\n\r\n" +
            Base64.getMimeEncoder().encodeToString(body.toByteArray())
        val payload = buildJsonObject {
            // The raw message is sent in URL-safe base64 with the padding dropped.
            put("raw", Base64.getUrlEncoder().withoutPadding().encodeToString(mime.toByteArray()))
        }
        val request = HttpRequest.newBuilder()
            .uri(URI.create("${OAuthEndpoints.googleApiUrl}/gmail/v1/users/me/messages/send"))
            .timeout(Duration.ofSeconds(20))
            .header("Authorization", "Bearer ${accessToken(fields)}")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // Only the first 300 characters of an error body go into the failure message.
        if (response.statusCode() !in 200..299) {
            error("Gmail API ${response.statusCode()}: ${response.body().take(300)}")
        }
        // A reply without an id still counts as success, giving id=null in the result text.
        val id = Json.parseToJsonElement(response.body()).jsonObject["id"]?.jsonPrimitive?.contentOrNull
        "sent to $to (id=$id)"
    }

    /** The stored access token, or a new one from the refresh token once it has expired. */
    private fun accessToken(fields: Map<String, String>): String {
        val access = fields["access_token"] ?: error("Google credential has no access_token")
        val expiresAt = fields["expires_at"]?.toLongOrNull() ?: return access
        // Renewal starts within 60 seconds of expiry; with expires_at 1,000,000 ms, a refresh
        // happens from 940,000 ms on. Without a parsable expires_at, the stored token is used as
        // is.
        if (System.currentTimeMillis() < expiresAt - 60_000) return access
        // A blank refresh token, or one starting with "(reused", is treated as absent.
        val refresh = fields["refresh_token"]?.takeIf { it.isNotBlank() && !it.startsWith("(reused") }
            ?: error("Google access token expired and no refresh token is stored — reconnect the account")
        // A missing client_id or client_secret is sent as an empty value; each value is
        // URL-encoded as UTF-8.
        val form = listOf(
            "client_id" to fields["client_id"].orEmpty(),
            "client_secret" to fields["client_secret"].orEmpty(),
            "refresh_token" to refresh,
            "grant_type" to "refresh_token",
        ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        val request = HttpRequest.newBuilder()
            .uri(URI.create(OAuthEndpoints.googleTokenUrl))
            .timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) {
            error("Google token refresh failed ${response.statusCode()}: ${response.body().take(300)}")
        }
        // The new token is returned to the caller without being saved.
        return Json.parseToJsonElement(response.body()).jsonObject["access_token"]?.jsonPrimitive?.contentOrNull
            ?: error("Google token refresh returned no access_token")
    }
}
