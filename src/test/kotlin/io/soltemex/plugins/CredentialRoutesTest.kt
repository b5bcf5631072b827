/*
 * Tests the credential and OAuth routes through the full module. The first test saves a credential
 * as one random user and reads it back masked. It checks that another user gets 404 for both read
 * and delete, that a plain user cannot save a SYSTEM credential, and that the owner's delete
 * removes it. The second test points the Google URLs at a Python OAuth stub, starts a connection
 * with the user's own client id and secret, follows the consent redirect by hand and calls the
 * callback. The callback must store an OAUTH_GOOGLE credential and reject a second use of the same
 * code and state.
 */
package io.soltemex.plugins

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.decodeURLQueryComponent
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The credential and OAuth connection routes of RouteGroupAt through the server's module: save,
 * read masked, owner-only delete; a Google connection with the user's own client through the
 * OAuth stand-in.
 */
class CredentialRoutesTest {

    @Test
    fun `a saved credential is listed masked, hidden from others and deleted by its owner`() = testApplication {
        application { module() }
        startApplication()
        // Random six-digit subjects make owner and stranger different users.
        val owner = JwtConfig.generateToken(Random.nextInt(100_000, 999_999).toString(), listOf("user"))
        val stranger = JwtConfig.generateToken(Random.nextInt(100_000, 999_999).toString(), listOf("user"))
        // A random secret, so the masking check below cannot match unrelated text.
        val secret = "xoxb-secret-${Random.nextInt(100_000, 999_999)}"

        val saved = client.post("/api/v2/credentials") {
            bearerAuth(owner); contentType(ContentType.Application.Json)
            setBody("""{"serviceType":"slack","serviceName":"ops bot","data":{"botToken":"$secret"}}""")
        }
        assertEquals(HttpStatusCode.Created, saved.status, saved.bodyAsText())
        val id = Json.parseToJsonElement(saved.bodyAsText()).jsonObject["data"]!!.jsonObject["credentialId"]!!.jsonPrimitive.content

        val read = client.get("/api/v2/credentials/$id") { bearerAuth(owner) }.bodyAsText()
        // The service type comes back upper-cased and the field name is listed, but the secret
        // value must not appear.
        assertTrue("\"SLACK\"" in read && "botToken" in read, read)
        assertFalse(secret in read, read)
        // Another user gets 404 rather than 403, so the reply does not reveal that the credential
        // exists.
        assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/credentials/$id") { bearerAuth(stranger) }.status)
        assertEquals(HttpStatusCode.NotFound, client.delete("/api/v2/credentials/$id") { bearerAuth(stranger) }.status)

        val system = client.post("/api/v2/credentials") {
            bearerAuth(owner); contentType(ContentType.Application.Json)
            setBody("""{"serviceType":"API","serviceName":"shared","scope":"SYSTEM","data":{"apiKey":"k"}}""")
        }
        // A plain user asking for SYSTEM scope is refused with 403.
        assertEquals(HttpStatusCode.Forbidden, system.status)

        assertEquals(HttpStatusCode.OK, client.delete("/api/v2/credentials/$id") { bearerAuth(owner) }.status)
        // After the owner's delete, the credential is gone for the owner too.
        assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/credentials/$id") { bearerAuth(owner) }.status)
    }

    @Test
    fun `a Google connection with the user's own client ends as the user's OAUTH_GOOGLE credential`() =
        StubServer("stubs/oauth/oauth_stub.py").use { stub ->
            System.setProperty("SOLTEMEX_GOOGLE_ACCOUNTS_URL", "${stub.baseUrl}/google")
            // All three Google endpoints are set to the stub before the module starts.
            System.setProperty("SOLTEMEX_GOOGLE_TOKEN_URL", "${stub.baseUrl}/google/token")
            System.setProperty("SOLTEMEX_GOOGLE_API_URL", "${stub.baseUrl}/google")
            testApplication {
                application { module() }
                startApplication()
                val token = JwtConfig.generateToken(Random.nextInt(100_000, 999_999).toString(), listOf("user"))
                val own = client.post("/api/v2/oauth/google/own") {
                    bearerAuth(token); contentType(ContentType.Application.Json)
                    setBody("""{"clientId":"cid.apps.googleusercontent.com","clientSecret":"cs"}""")
                }
                assertEquals(HttpStatusCode.OK, own.status, own.bodyAsText())
                // The route answers with an authorization URL on the stub for the user's own
                // client.
                val authUrl = Json.parseToJsonElement(own.bodyAsText()).jsonObject["data"]!!.jsonObject["authorizationUrl"]!!.jsonPrimitive.content

                // The consent screen sends the browser to the relay, which hands code and state nonce to our callback.
                val consent = URL(authUrl).openConnection() as HttpURLConnection
                // Redirects are not followed, so the Location header carrying code and state can
                // be read.
                consent.instanceFollowRedirects = false
                // Splits the redirect query into decoded pairs, so code=abc&state=n1.x gives code
                // abc and state n1.x.
                val query = consent.getHeaderField("Location").substringAfter('?').split('&')
                    .associate { it.substringBefore('=') to it.substringAfter('=').decodeURLQueryComponent() }
                // A client that does not follow redirects, so the callback's own response status
                // is checked.
                val browser = createClient { followRedirects = false }
                // Only the state up to its first dot is sent back, for example n1 from n1.x.
                val callback = browser.get("/api/v2/oauth/google/callback?code=${query["code"]}&state=${query["state"]!!.substringBefore('.')}")
                // Any status below 400 passes, so a redirect counts as success.
                assertTrue(callback.status.value < 400, callback.bodyAsText())

                val listed = client.get("/api/v2/credentials") { bearerAuth(token) }.bodyAsText()
                // The finished connection appears in the user's credential list as OAUTH_GOOGLE.
                assertTrue("OAUTH_GOOGLE" in listed, listed)
                // The same code and state a second time get 400, so a state can be used only once.
                val replay = browser.get("/api/v2/oauth/google/callback?code=${query["code"]}&state=${query["state"]!!.substringBefore('.')}")
                assertEquals(HttpStatusCode.BadRequest, replay.status)
            }
        }
}
