/*
 * Tests the desktop-only routes by setting the desktop-app flag in the meta store before building
 * a test application with module(). Each test turns the flag off again and re-runs
 * Edition.initialize in finally, so later tests do not inherit desktop mode.
 */
package io.soltemex.auth

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.testing.testApplication
import io.soltemex.server.config.Edition
import io.soltemex.server.module
import io.soltemex.platform.model.OAuthAppConfig
import io.soltemex.plugins.StubServer
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The desktop sign-in hand-off (DesktopAuthRoutesKt2), registered only in desktop mode. */
class DesktopAuthTest {

    @Test
    fun `the browser's code is handed to the app once, in desktop mode only`() {
        val code = "code_abcdefghijklmnopqrstuv"
        val state = "state-0123456789abcd"
        testApplication {
            application { module() }
            // Before the flag is set, the hand-off route does not exist, so the call gets 404.
            assertEquals(HttpStatusCode.NotFound, client.get("/desktop-auth?code=$code&state=$state").status)
        }
        ServiceRegistry.metaStore.setDesktopApp(true)
        try {
            testApplication {
                application { module() }
                // The code "short" is refused with 400, while the 27-character code is accepted
                // with 200.
                assertEquals(HttpStatusCode.BadRequest, client.get("/desktop-auth?code=short&state=$state").status)
                assertEquals(HttpStatusCode.OK, client.get("/desktop-auth?code=$code&state=$state").status)
                // A pending lookup for another state finds nothing. The right state returns the
                // code once, and the repeated lookup below finds nothing, so a code is consumed on
                // its first read.
                assertTrue("\"pending\":false" in client.get("/api/v2/desktop-auth/pending?state=state-other-0123456").bodyAsText())
                val first = client.get("/api/v2/desktop-auth/pending?state=$state").bodyAsText()
                assertTrue("\"code\":\"$code\"" in first, first)
                assertTrue("\"pending\":false" in client.get("/api/v2/desktop-auth/pending?state=$state").bodyAsText())
            }
        } finally {
            // Turning the flag off alone is not enough here: Edition is re-initialised from the
            // store as well.
            ServiceRegistry.metaStore.setDesktopApp(false)
            Edition.initialize(ServiceRegistry.metaStore)
        }
    }

    @Test
    fun `the desktop app gets its account's token and connects Microsoft through the browser`() = StubServer("stubs/oauth/oauth_stub.py").use { stub ->
        System.setProperty("SOLTEMEX_MICROSOFT_LOGIN_URL", "${stub.baseUrl}/microsoft")
        val meta = ServiceRegistry.metaStore
        // A Microsoft app config with a client id, secret and callback URL is stored for this run
        // and deleted in finally.
        meta.upsertOAuthAppConfig("microsoft", OAuthAppConfig("ms-client", "ms-secret", "http://localhost/api/v2/oauth/microsoft/callback"))
        meta.setDesktopApp(true)
        try {
            testApplication {
                application { module() }
                // The second client does not follow redirects, so each Location header can be read
                // directly.
                val browser = createClient { followRedirects = false }
                // In desktop mode, the token route issues an access token without any credentials
                // being sent.
                val issued = client.post("/api/v2/desktop-auth/token").bodyAsText()
                val token = Json.parseToJsonElement(issued).jsonObject["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content
                val consent = browser.get("/api/v2/oauth/microsoft/authorize?token=$token").headers[HttpHeaders.Location]!!
                // The stub is called directly with redirects off; its Location carries the query
                // meant for the server's callback.
                val back = (URL(consent).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
                    .getHeaderField("Location")
                // Only the query part of the stub's redirect is replayed against the server's own
                // callback path.
                val done = browser.get("/api/v2/oauth/microsoft/callback?" + back.substringAfter('?'))
                // The callback must answer 200 with a page containing soltemex and a check mark;
                // the body doubles as the failure message.
                assertEquals(HttpStatusCode.OK, done.status, done.bodyAsText())
                assertTrue("soltemex" in done.bodyAsText() && "✅" in done.bodyAsText())
            }
        } finally {
            // The cleanup clears the property, deletes the app config and leaves desktop mode,
            // undoing every piece of shared state this test set.
            System.clearProperty("SOLTEMEX_MICROSOFT_LOGIN_URL")
            meta.deleteOAuthAppConfig("microsoft")
            meta.setDesktopApp(false)
            Edition.initialize(meta)
        }
    }
}
