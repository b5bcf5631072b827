/*
 * Completes a consent and authorization-code exchange against the OAuth stub to get a refresh
 * token the stub will honour. It then saves a Google credential whose access token is already
 * expired and checks that GmailSender.send still succeeds. The two system properties point
 * GmailSender's API and token endpoints at the stub, so they are set before the send. The
 * credential is deleted in finally, so a failed assertion does not leave it in the store.
 */
package io.soltemex.plugins

import io.soltemex.governor.GmailSender
import io.soltemex.platform.credential.CredentialScope
import io.soltemex.platform.credential.CredentialServiceType
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.test.Test
import kotlin.test.assertTrue

/** GmailSender sends with the user's connected Google account, renewing an expired token first. */
class GmailSenderTest {

    /**
     * Builds a form-urlencoded body where only values are URL-encoded, so keys must already be
     * plain; for example ("a" to "x y") gives a=x+y.
     */
    private fun form(vararg p: Pair<String, String>) = p.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }

    @Test
    fun `an expired Google token is renewed and the mail goes out through the Gmail API`() {
        StubServer("stubs/oauth/oauth_stub.py").use { stub ->
            val google = "${stub.baseUrl}/google"
            System.setProperty("SOLTEMEX_GOOGLE_API_URL", google)
            System.setProperty("SOLTEMEX_GOOGLE_TOKEN_URL", "$google/token")
            // Consent and code exchange as the callback does them.
            val consent = URL("$google/o/oauth2/v2/auth?" + form("client_id" to "cid", "redirect_uri" to "http://localhost/cb",
                "scope" to "https://www.googleapis.com/auth/gmail.send", "state" to "s")).openConnection() as HttpURLConnection
            // Redirects are not followed so the stub's Location header can be read; the code is
            // the text between code= and the next &, or to the end if no & follows.
            consent.instanceFollowRedirects = false
            val code = consent.getHeaderField("Location").substringAfter("code=").substringBefore("&")
            val conn = URL("$google/token").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.outputStream.use { it.write(form("grant_type" to "authorization_code", "code" to code, "client_id" to "cid",
                "client_secret" to "secret", "redirect_uri" to "http://localhost/cb").toByteArray()) }
            val tokens = Json.parseToJsonElement(conn.inputStream.bufferedReader().readText()).jsonObject

            ServiceRegistry.start()
            val store = ServiceRegistry.credentialStore!!
            // The id varies with the clock so repeated runs do not reuse one credential id; a
            // nanoTime ending in 437 gives 900437 and the id cred-gmail-900437.
            val userId = 900_000L + (System.nanoTime() % 1000)
            val credId = "cred-gmail-$userId"
            // expires_at lies one second in the past, so the credential is already expired when
            // send runs; getValue throws if the token response carried no refresh_token.
            store.save(credId, CredentialScope.USER, userId, null, CredentialServiceType.OAUTH_GOOGLE, "Google", mapOf(
                "access_token" to "stale-token",
                "refresh_token" to tokens.getValue("refresh_token").jsonPrimitive.content,
                "expires_at" to (System.currentTimeMillis() - 1000).toString(),
                "client_id" to "cid", "client_secret" to "secret",
            ))
            try {
                // orgId is given the same id the credential was saved under with USER scope.
                val result = GmailSender.send("ops@example.com", "주간 보고", "본문", orgId = userId)
                assertTrue(result.isSuccess, "send failed: ${result.exceptionOrNull()?.message}")
                assertTrue(result.getOrThrow().startsWith("sent to ops@example.com"))
            } finally {
                store.delete(credId)
            }
        }
    }
}
