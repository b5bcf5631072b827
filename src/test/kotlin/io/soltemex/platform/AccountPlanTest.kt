package io.soltemex.platform

import io.ktor.client.request.get
import io.ktor.server.testing.testApplication
import io.soltemex.plugins.StubServer
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.service.AccountSession
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The account link and plan sync against the account stand-in (stubs/account). */
class AccountPlanTest {

    private val stub = StubServer("stubs/account/account_stub.py")

    init {
        System.setProperty("SOLTEMEX_ACCOUNT_URL", stub.baseUrl + "/api")
        testApplication {
            application { module() }
            client.get("/")
        }
    }

    @AfterTest
    fun close() {
        AccountSession.unlink(ServiceRegistry.metaStore)
        System.clearProperty("SOLTEMEX_ACCOUNT_URL")
        stub.close()
    }

    @Test
    fun `a linked engine takes the account's unpaid plan and the paid relay refuses it`() {
        val meta = ServiceRegistry.metaStore
        meta.setPlanTier("tier2", "2999-01-01T00:00:00Z")

        assertTrue(AccountSession.link(meta, "sign-in-${UUID.randomUUID()}"))
        val balance = assertNotNull(AccountSession.balance(meta, 0))

        assertEquals("free", balance.tier)
        assertEquals("free", meta.getPlanTier())
        val relay = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(AccountSession.getRelayBaseUrl() + "/chat/completions"))
                .header("Authorization", "Bearer " + AccountSession.accessToken(meta))
                .POST(HttpRequest.BodyPublishers.ofString("{}")).build(),
            HttpResponse.BodyHandlers.ofString()
        )
        assertEquals(402, relay.statusCode())
    }

    @Test
    fun `a refresh token the account server rejects unlinks the engine`() {
        val meta = ServiceRegistry.metaStore
        assertTrue(AccountSession.link(meta, "sign-in-${UUID.randomUUID()}"))
        AccountSession.unlink(meta)
        meta.setAccountRefreshToken("rt-unknown")

        assertEquals("", AccountSession.accessToken(meta))
        assertFalse(AccountSession.isLinked(meta))
    }
}
