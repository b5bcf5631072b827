/*
 * Runs the MCP catalog search end to end. It starts the module, registers a user through the auth
 * route to get a bearer token, writes two catalog entries straight into the catalog store held by
 * ServiceRegistry, and then queries the registry route. One entry has a remote URL and the other
 * only a package list, so the transport filter can tell them apart. A random run number in names
 * and descriptions keeps this run's rows from matching rows left on the shared table by earlier
 * runs.
 */
package io.soltemex.mcp

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals

/** The MCP catalog search (`GET /api/v2/mcp/registry`) through the module, on the catalog table. */
class McpCatalogSearchTest {

    /**
     * A six-digit tag such as 483920, put into every name and description so queries match only
     * this run's rows.
     */
    private val run = Random.nextInt(100_000, 999_999)

    /**
     * The transport is set to streamable-http only when a remote URL is given, so the local entry
     * has neither URL nor transport, only packages.
     */
    private fun entry(name: String, remoteUrl: String?, packages: String?) = McpCatalogEntry(
        "test:$name", "test", name, "$name server", "Reads $name-$run weather data", null, "data", "1.0", "active",
        remoteUrl, remoteUrl?.let { "streamable-http" }, packages, null, null, null, null, false, System.currentTimeMillis())

    @Test
    fun `catalog search finds entries by every word of the query, filtered by transport`() = testApplication {
        application { module() }
        val registered = client.post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"mcps-$run@test.example","password":"pw-$run","displayName":"mcps"}""")
        }
        val token = Json.parseToJsonElement(registered.bodyAsText()).jsonObject["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content
        // The store is read after the module has run inside testApplication, and the !! fails at
        // once if no catalog store was configured.
        ServiceRegistry.mcpCatalogStore!!.upsert(listOf(
            entry("remote$run", "https://mcp.example/remote$run", null),
            entry("local$run", null, """[{"registryType":"npm","identifier":"local$run"}]"""),
        ))

        fun names(body: String) = Json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject["entries"]!!.jsonArray
            .map { it.jsonObject["name"]!!.jsonPrimitive.content }.sorted()
        // Both descriptions contain "weather" and the run number, so both entries match when no
        // transport filter is given.
        val both = client.get("/api/v2/mcp/registry?q=weather%20$run") { bearerAuth(token) }.bodyAsText()
        assertEquals(listOf("local$run", "remote$run"), names(both))
        // The words come in the reverse order here, so matching must not depend on word order;
        // names are sorted before the comparison because result order is not asserted.
        val remote = client.get("/api/v2/mcp/registry?q=$run%20weather&transport=remote") { bearerAuth(token) }.bodyAsText()
        assertEquals(listOf("remote$run"), names(remote))
    }
}
