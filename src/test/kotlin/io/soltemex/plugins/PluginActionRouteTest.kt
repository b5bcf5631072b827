/*
 * Runs the server module in Ktor's testApplication, registers a user through the auth route, and
 * posts plug-in calls as JSON with that user's bearer token to the plugin-action route. The tests
 * cover a Telegram round trip together with the status codes for an unknown action, an unknown
 * plug-in and a bad token. They also cover Word template lookup by name limited to the uploader, a
 * web search refused by the account stub's relay for an unpaid plan, and the capabilities listing.
 * Each test gets a new instance, so each starts its own messaging stub, which @AfterTest stops
 * along with clearing the Telegram URL.
 */
package io.soltemex.plugins

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.server.module
import io.soltemex.websource.WebSearchTool
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.URL
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** `/api/v2/system/plugin-action`: a script's plug-in call through the module's plug-in registry, with its exec token. */
class PluginActionRouteTest {

    /**
     * An instance field, so every test starts a stub, including tests that never call it.
     */
    private val stub = StubServer("stubs/messaging/messaging_stub.py")
    /**
     * A six-digit suffix keeps emails, template names and queries unique across runs against the
     * same store; run 123456 gives the template name Offer123456.
     */
    private val run = Random.nextInt(100_000, 999_999)

    @AfterTest
    fun stop() {
        stub.close()
        // Cleared so the Telegram URL from one test does not reach later tests in the same JVM.
        System.clearProperty("SOLTEMEX_PLUGIN_TELEGRAM_API_URL")
    }

    private fun json(body: String): JsonObject = Json.parseToJsonElement(body).jsonObject

    /**
     * Sends the raw JSON body with pluginId, action and params, authenticated only by the bearer
     * token.
     */
    private suspend fun ApplicationTestBuilder.action(token: String, body: String): HttpResponse =
        client.post("/api/v2/system/plugin-action") {
            contentType(ContentType.Application.Json)
            setBody(body)
            bearerAuth(token)
        }

    @Test
    fun `a telegram message sent through plugin-action is read back, an unknown action gets the executor's code`() = testApplication {
        // Set before the application starts, so it is in place for any Telegram call the module
        // makes.
        System.setProperty("SOLTEMEX_PLUGIN_TELEGRAM_API_URL", "${stub.baseUrl}/telegram")
        application { module() }
        val registered = client.post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"plug-$run@test.example","password":"pw-$run","displayName":"plug"}""")
        }
        // The register response nests the token under data.accessToken.
        val token = json(registered.bodyAsText())["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content

        // The receiving bot joins chat 5 by writing to it first.
        action(token, """{"pluginId":"telegram","action":"send_message","params":{"chat_id":"5","text":"hi","botToken":"2:receiver"}}""")
        // The botToken param chooses which bot the step acts as, so the two tokens behave as two
        // members of chat 5.
        val sent = action(token, """{"pluginId":"telegram","action":"send_message","params":{"chat_id":"5","text":"report ready","botToken":"1:sender"}}""")
        assertEquals(HttpStatusCode.OK, sent.status, sent.bodyAsText())
        val updates = json(action(token, """{"pluginId":"telegram","action":"get_updates","params":{"botToken":"2:receiver"}}""").bodyAsText())
        val texts = updates["data"]!!.jsonObject["updates"]!!.jsonArray.map { it.jsonObject["message"]!!.jsonObject["text"]!!.jsonPrimitive.content }
        assertEquals(listOf("report ready"), texts)

        val unknown = action(token, """{"pluginId":"telegram","action":"launch_rocket","params":{"botToken":"1:sender"}}""")
        // An action the executor lacks comes back as 500 with the executor's code in the body's
        // code field, an unknown pluginId as 404, and a bad token as 401.
        assertEquals(HttpStatusCode.InternalServerError, unknown.status)
        assertEquals("UNKNOWN_ACTION", json(unknown.bodyAsText())["code"]!!.jsonPrimitive.content)
        assertEquals(HttpStatusCode.NotFound, action(token, """{"pluginId":"nope","action":"x"}""").status)
        assertEquals(HttpStatusCode.Unauthorized, action("bad", """{"pluginId":"telegram","action":"get_me"}""").status)
    }

    /** Registers a user; (access token, user id). */
    private suspend fun ApplicationTestBuilder.register(who: String): Pair<String, String> {
        val data = json(client.post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"$who-$run@test.example","password":"pw-$run","displayName":"$who"}""")
        }.bodyAsText())["data"]!!.jsonObject
        // The user id is returned as text, which the template test pastes into JSON as a string.
        return data["accessToken"]!!.jsonPrimitive.content to data["userId"]!!.jsonPrimitive.content
    }

    @Test
    fun `a user's own Word template is found by name, another user's is not even given its owner id`() = testApplication {
        application { module() }
        val (owner, ownerId) = register("tpl-owner")
        val (other, _) = register("tpl-other")
        // Builds a one-paragraph .docx in memory whose text holds the {{name}} marker that
        // fill_template fills from variables.
        val docx = ByteArrayOutputStream().also { out ->
            XWPFDocument().use { d -> d.createParagraph().createRun().setText("Dear {{name}},"); d.write(out) }
        }.toByteArray()
        val name = "Offer$run"
        // Multipart upload with a name field and the file part; fill_template later finds the
        // template by that name field.
        val uploaded = client.submitFormWithBinaryData("/api/v2/templates", formData {
            append("name", name)
            append("file", docx, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"offer.docx\"") })
        }) { bearerAuth(owner) }
        assertEquals(HttpStatusCode.Created, uploaded.status, uploaded.bodyAsText())

        // A new temp directory per run keeps the output path from clashing with earlier runs.
        val out = File(Files.createTempDirectory("tpl-out").toFile(), "offer.docx")
        val fill = """{"pluginId":"word","action":"fill_template","params":{"template":"$name","variables":{"name":"Ada"},"output_path":"${out.path}"}}"""
        val filled = action(owner, fill)
        assertEquals(HttpStatusCode.OK, filled.status, filled.bodyAsText())
        // Reads the written file back and joins its paragraph texts; the filled paragraph must
        // read with the variable substituted.
        assertTrue("Dear Ada," in XWPFDocument(out.inputStream()).use { d -> d.paragraphs.joinToString { it.text } })

        // The same request from the other user, with owner_id inserted before the template key,
        // must still report MISSING_TEMPLATE, so naming another user's id does not reach that
        // user's templates.
        val stranger = action(other, fill.replace("\"template\"", "\"owner_id\":\"$ownerId\",\"template\""))
        assertEquals("MISSING_TEMPLATE", json(stranger.bodyAsText())["code"]!!.jsonPrimitive.content)
        // Deletes the template by name; the response status is not checked.
        client.delete("/api/v2/templates/$name") { bearerAuth(owner) }
    }

    @Test
    fun `a plug-in web search asks the search relay, which refuses the unpaid plan`() {
        // One account stub serves both the account API under /api and the search relay under
        // /relay; the properties are set before the application is built and are cleared in
        // finally even when an assertion fails.
        val account = StubServer("stubs/account/account_stub.py")
        System.setProperty("SOLTEMEX_ACCOUNT_URL", account.baseUrl + "/api")
        System.setProperty("SOLTEMEX_RELAY_URL", account.baseUrl + "/relay")
        try {
            testApplication {
                application { module() }
                val registered = client.post("/api/v2/auth/register") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"email":"search-$run@test.example","password":"pw-$run","displayName":"search"}""")
                }
                val token = json(registered.bodyAsText())["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content
                // The engine is linked to an account of the account server, on its unpaid plan.
                client.post("/api/v2/plan/sync") {
                    contentType(ContentType.Application.Json)
                    setBody("""{"cloudToken":"sign-in-$run"}""")
                    bearerAuth(token)
                }

                val query = "tide tables $run"
                val search = action(token, """{"pluginId":"webfetch","action":"search","params":{"query":"$query"}}""")
                // A refused search surfaces as 502 carrying WebSearchTool's failure message for
                // that exact query.
                assertEquals(HttpStatusCode.BadGateway, search.status)
                assertEquals(WebSearchTool.failureMessage(query), json(search.bodyAsText())["error"]!!.jsonPrimitive.content)
                // The stub's /stub/received endpoint lists the relay requests it saw; one must
                // carry this run's query together with the 402 it answered.
                val relay = json(URL(account.baseUrl + "/stub/received").readText())["relay"]!!.jsonArray.map { it.jsonObject }
                assertTrue(relay.any { it["query"]?.jsonPrimitive?.content == query && it["status"]!!.jsonPrimitive.content == "402" }, relay.toString())
                // Removes the plan link made above.
                client.delete("/api/v2/plan") { bearerAuth(token) }
            }
        } finally {
            System.clearProperty("SOLTEMEX_ACCOUNT_URL")
            System.clearProperty("SOLTEMEX_RELAY_URL")
            account.close()
        }
    }

    @Test
    fun `capabilities lists the built-in executors and every loaded plug-in`() = testApplication {
        application { module() }
        val data = json(client.get("/api/v2/capabilities").bodyAsText())["data"]!!.jsonObject
        // Maps one array of the data object to its id fields.
        fun ids(key: String) = data[key]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }
        // Built-in executors are checked as an exact ordered list, while plug-ins only need to
        // include these three, since more may be loaded.
        assertEquals(listOf("command", "swissknife"), ids("executors"))
        val plugins = data["plugins"]!!.jsonArray.map { it.jsonObject }
        assertTrue(plugins.map { it["id"]!!.jsonPrimitive.content }.containsAll(listOf("slack", "telegram", "ssh")))
        // Every plug-in entry must report the PLUGIN step type.
        assertTrue(plugins.all { it["stepType"]!!.jsonPrimitive.content == "PLUGIN" })
    }
}
