/*
 * Checks, through the full server module, that the X-Exec-Token header authenticates a script's
 * call to the credential callback. A token signed for user 9701 fetches that user's saved
 * credential fields. A token with a tampered signature, or one that has already expired, is
 * refused with 401. The credential is written straight into the registry's credential store before
 * the calls and deleted in the finally block, so a failed assertion does not leave it behind.
 */
package io.soltemex.auth

import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.soltemex.platform.credential.CredentialScope
import io.soltemex.platform.credential.CredentialServiceType
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The exec token a session's scripts carry (ExecTokenAuthenticator), on the script credential callback. */
class ExecTokenTest {

    @Test
    fun `a script's exec token reads its user's credential, a forged or expired one does not`() = testApplication {
        application { module() }
        // The application is started before the registry is read, because the store is taken from
        // it on the next line and !! throws if it is still null.
        startApplication()
        val store = ServiceRegistry.credentialStore!!
        val credId = "cred-exec-9701"
        store.save(credId, CredentialScope.USER, 9701L, null, CredentialServiceType.OAUTH_GOOGLE, "Google", mapOf("access_token" to "at-9701"))
        try {
            val token = JwtConfig.generateToken("9701", listOf("user"), sessionId = "s-exec-9701")
            val ok = client.get("/api/v2/system/credential/oauth-google") { header("X-Exec-Token", token) }
            assertEquals(HttpStatusCode.OK, ok.status)
            val fields = Json.parseToJsonElement(ok.bodyAsText()).jsonObject["data"]!!.jsonObject["fields"]!!.jsonObject
            assertEquals("at-9701", fields["access_token"]!!.jsonPrimitive.content)

            // Replacing the last four characters alters the JWT's signature segment, so the header
            // and payload still decode but verification fails.
            val forged = token.dropLast(4) + "AAAA"
            assertEquals(HttpStatusCode.Unauthorized,
                client.get("/api/v2/system/credential/oauth-google") { header("X-Exec-Token", forged) }.status)
            // A lifetime of -60 seconds gives a token that is correctly signed but already past
            // its expiry.
            val expired = JwtConfig.generateToken("9701", listOf("user"), sessionId = "s-exec-9701", expiresInSeconds = -60)
            assertEquals(HttpStatusCode.Unauthorized,
                client.get("/api/v2/system/credential/oauth-google") { header("X-Exec-Token", expired) }.status)
        } finally {
            store.delete(credId)
        }
    }
}
