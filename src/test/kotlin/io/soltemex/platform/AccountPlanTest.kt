/*
 * Tests linking the engine to an account server and syncing its plan, with a Python stub server
 * from stubs/account serving the account API. The init block points SOLTEMEX_ACCOUNT_URL at the
 * stub and starts the module once, so ServiceRegistry.metaStore exists before any test reads it.
 * Tests first raise the stored plan to tier2 and then check that linking or syncing brings it back
 * to the account's free plan. After each test the engine is unlinked, the property is cleared and
 * the stub is closed.
 */
package io.soltemex.platform

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.soltemex.execution.LlmStub
import io.soltemex.plugins.StubServer
import io.soltemex.server.config.Edition
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.AccountSession
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The account link and plan sync against the account stand-in (stubs/account). */
class AccountPlanTest {

    /**
     * Each test instance starts its own stub, and close() shuts it down after the test.
     */
    private val stub = StubServer("stubs/account/account_stub.py")

    init {
        // Set before the module starts, so the account URL it reads points at the stub.
        System.setProperty("SOLTEMEX_ACCOUNT_URL", stub.baseUrl + "/api")
        testApplication {
            application { module() }
            // The request makes testApplication start the module, which fills ServiceRegistry.
            client.get("/")
        }
    }

    @AfterTest
    fun close() {
        // Unlinks before the stub closes, so stored account tokens do not carry over into the next
        // test.
        AccountSession.unlink(ServiceRegistry.metaStore)
        System.clearProperty("SOLTEMEX_ACCOUNT_URL")
        stub.close()
    }

    @Test
    fun `a linked engine takes the account's unpaid plan and the paid relay refuses it`() {
        val meta = ServiceRegistry.metaStore
        // Seeds a paid tier with a far-future expiry, so a drop to free can only come from the
        // account.
        meta.setPlanTier("tier2", "2999-01-01T00:00:00Z")

        assertTrue(AccountSession.link(meta, "sign-in-${UUID.randomUUID()}"))
        // assertNotNull fails the test on null and otherwise returns the balance as a non-null
        // value.
        val balance = assertNotNull(AccountSession.balance(meta, 0))

        assertEquals("free", balance.tier)
        // The account's free tier has also replaced the tier2 seeded in the meta store.
        assertEquals("free", meta.getPlanTier())
        // Calls the relay directly with the linked access token; status 402 means the free plan is
        // refused.
        val relay = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(AccountSession.getRelayBaseUrl() + "/chat/completions"))
                .header("Authorization", "Bearer " + AccountSession.accessToken(meta))
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
            HttpResponse.BodyHandlers.ofString()
        )
        assertEquals(402, relay.statusCode())
    }

    @Test
    fun `on the unpaid desktop plan a chat only the Claude bridge would answer is refused with the tier message`() = LlmStub().use { llm ->
        fun data(body: String) = Json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject
        var token = ""
        // This first application only registers a user and keeps its token, and the plan settings
        // are changed before the second one starts.
        testApplication {
            application { module() }
            token = data(client.post("/api/v2/auth/register") {
                contentType(ContentType.Application.Json)
                setBody("""{"email":"plan-${UUID.randomUUID()}@test.example","password":"pw-plan","displayName":"Plan"}""")
            }.bodyAsText())["accessToken"]!!.jsonPrimitive.content
        }
        val meta = ServiceRegistry.metaStore
        meta.setPlanTier("tier2", "2999-01-01T00:00:00Z")
        // Desktop mode is on with tier2 stored, so the tier only drops when the sync below runs.
        meta.setDesktopApp(true)
        try {
            testApplication {
                application { module() }
                val plan = client.post("/api/v2/plan/sync") {
                    bearerAuth(token); contentType(ContentType.Application.Json)
                    setBody("""{"cloudToken":"sign-in-${UUID.randomUUID()}"}""")
                }.bodyAsText()
                assertEquals("free", Json.parseToJsonElement(plan).jsonObject["tier"]!!.jsonPrimitive.content)
                // Points the bridge at the LLM stub, so a chat that got through would be answered
                // there.
                client.put("/api/v2/system/bridge") { contentType(ContentType.Application.Json); setBody("""{"url":"${llm.baseUrl}"}""") }
                val sessionId = data(client.post("/api/v2/sessions") { bearerAuth(token) }.bodyAsText())["sessionId"]!!.jsonPrimitive.content
                val events = client.post("/api/v2/sessions/$sessionId/chat") {
                    bearerAuth(token); contentType(ContentType.Application.Json); setBody("""{"message":"hello bridge"}""")
                }.bodyAsText()
                // The chat stream carries the tier message telling the user which plan unlocks
                // their own keys and the bridge.
                assertTrue("Your own cloud LLM keys and the Claude Code bridge are available from the Basic plan." in events, events)
                // There is no "Reply to:" text from the LLM stub, so the message never reached it.
                assertFalse("Reply to:" in events, events)
            }
        } finally {
            // Restores the bridge, the desktop flag and the edition, so later tests start from the
            // normal settings.
            meta.deleteBridgeConfig()
            meta.setDesktopApp(false)
            Edition.initialize(meta)
        }
    }

    @Test
    fun `a refresh token the account server rejects unlinks the engine`() {
        val meta = ServiceRegistry.metaStore
        assertTrue(AccountSession.link(meta, "sign-in-${UUID.randomUUID()}"))
        AccountSession.unlink(meta)
        // Stores a refresh token the account server does not know, so accessToken must fail to
        // refresh, return empty and leave the engine unlinked.
        meta.setAccountRefreshToken("rt-unknown")

        assertEquals("", AccountSession.accessToken(meta))
        assertFalse(AccountSession.isLinked(meta))
    }
}
