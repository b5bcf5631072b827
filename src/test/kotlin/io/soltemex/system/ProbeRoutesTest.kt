/*
 * Drives the whole server in process through Ktor's testApplication to check the API probe and the
 * knowledge-to-catalog sync, then starts the module a second time with the desktop flag on to see
 * the probe refused. An LlmStub supplies a local HTTP endpoint that the probe calls and whose URL
 * is put in a system property. The property and the desktop flag are JVM-wide, so the finally
 * block clears the property, turns the flag off and re-initialises Edition from the meta store.
 */
package io.soltemex.system

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.execution.LlmStub
import io.soltemex.server.config.Edition
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The API probe (RouteGroupR2): a call through /probe/execute to a local stand-in, the API catalog
 * rebuilt from a knowledge document, and the plan check on the (unpaid) desktop.
 */
class ProbeRoutesTest {

    /**
     * Subject "1" with both the user and admin roles, sent as the bearer token on every request
     * made through post().
     */
    private val token = JwtConfig.generateToken("1", listOf("user", "admin"))

    /**
     * Prefixes /api/v2 and sends the body as JSON unchanged, so callers must write it already
     * JSON-escaped.
     */
    private suspend fun ApplicationTestBuilder.post(path: String, body: String): HttpResponse =
        client.post("/api/v2$path") { bearerAuth(token); contentType(ContentType.Application.Json); setBody(body) }

    /**
     * Parses a response body and returns one top-level field; a missing field throws here and
     * fails the test with the raw body nowhere in sight, hence the assertions pass the body as
     * their message.
     */
    private fun field(r: String, name: String) = Json.parseToJsonElement(r).jsonObject[name]!!

    @Test
    fun `a probe reaches the stand-in, the catalog is built from knowledge, the unpaid desktop is refused`() = LlmStub().use { stub ->
        val project = "shop${Random.nextInt(100_000, 999_999)}"
        // Set before either testApplication starts the module, and removed in finally.
        System.setProperty("SOLTEMEX_OLLAMA_URL", stub.baseUrl)
        try {
            testApplication {
                application { module() }
                // The probe reaches the stub's /api/tags; the nested response.status must be "200"
                // and the body must carry the stub's model list, which names qwen2.5.
                val probe = post("/probe/execute", """{"url":"${stub.baseUrl}/api/tags"}""").bodyAsText()
                assertEquals("200", field(probe, "response").jsonObject["status"]!!.jsonPrimitive.content, probe)
                assertTrue("qwen2.5" in probe, probe)

                // The \\n in this Kotlin literal is a backslash and an n, which the JSON parser
                // turns into a newline, so the stored document has one ## heading, a base URL line
                // and two ### endpoint headings.
                val doc = "## Shop API endpoints and base URLs\\nBase URL: http://127.0.0.1:9\\n" +
                    "### GET /api/products — list the products\\n### POST /api/orders — place an order\\n"
                // Stored under the random project id, which the sync calls below use to find it.
                post("/knowledge/documents", """{"documentId":"$project","title":"Shop API","content":"$doc"}""")
                val first = post("/probe/sync-rag", """{"project":"$project"}""").bodyAsText()
                // The first sync saves 2 entries, one per ### endpoint line of the document.
                assertEquals("2", field(first, "entriesSaved").jsonPrimitive.content, first)
                val again = post("/probe/sync-rag", """{"project":"$project"}""").bodyAsText()
                // Running the same sync again must report the 2 entries of the first run as
                // removed.
                assertEquals("2", field(again, "entriesRemoved").jsonPrimitive.content, again)
                // Deletes the test document so it does not stay in the knowledge store.
                client.delete("/api/v2/knowledge/documents/$project") { bearerAuth(token) }
            }
            // Set between the two applications so that the second module() starts as the desktop
            // edition.
            ServiceRegistry.metaStore.setDesktopApp(true)
            testApplication {
                application { module() }
                val refused = post("/probe/execute", """{"url":"${stub.baseUrl}/api/tags"}""")
                assertEquals(HttpStatusCode.Forbidden, refused.status)
                // A desktop refusal is a 403 whose body names TIER_REQUIRED.
                assertTrue("TIER_REQUIRED" in refused.bodyAsText())
            }
        } finally {
            System.clearProperty("SOLTEMEX_OLLAMA_URL")
            ServiceRegistry.metaStore.setDesktopApp(false)
            // Re-initialising after the flag is reset puts the edition back for later tests in the
            // same JVM.
            Edition.initialize(ServiceRegistry.metaStore)
        }
    }
}
