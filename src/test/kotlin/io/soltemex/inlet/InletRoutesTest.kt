/*
 * Exercises project inlets and per-user inlets through module(): creation, start and stop,
 * ownership checks, policy refusal and webhook routing. LlmStub and a messaging script run by
 * StubServer answer the LLM and channel calls. Each plugin's API URL is set as a system property
 * before module() runs. Every name and id carries a random run number. Any inlet a test creates is
 * stopped and deleted in a finally block through forget, so a later server start does not resume
 * it. The mention test also replaces the stored system LLM config and restores the old one
 * afterwards.
 */
package io.soltemex.inlet

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.plugins.StubServer
import io.soltemex.execution.LlmStub
import io.soltemex.platform.model.ProjectPolicy
import io.soltemex.platform.model.SystemLlmConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Project inlets through the server's module: a Slack inlet started by its route answers a mention. */
class InletRoutesTest {

    /**
     * A random number per test instance, used in emails, channel names and project ids so that
     * repeated runs against the same database don't collide.
     */
    private val run = Random.nextInt(100_000, 999_999)

    /**
     * Calls the messaging stub's Slack-style API directly, bypassing the server. It POSTs a JSON
     * body with a bearer token and parses the reply. On a 4xx or 5xx answer, inputStream throws
     * and the test fails.
     */
    private fun slack(api: String, token: String, method: String, body: String): JsonObject {
        val conn = URL("$api/$method").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
        return Json.parseToJsonElement(conn.inputStream.bufferedReader().readText()).jsonObject
    }

    /**
     * Callers pass an empty token for the routes they reach without an account.
     */
    private suspend fun ApplicationTestBuilder.postJson(path: String, json: String, token: String): HttpResponse =
        client.post(path) { contentType(ContentType.Application.Json); setBody(json); bearerAuth(token) }

    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

    /** Stops and removes a test inlet, so no later start picks it up. */
    private fun forget(inletId: String) {
        // The inlet is stopped before its row is deleted, so nothing is left running for a row
        // that is gone. Inlet ids arrive as numeric strings.
        ServiceRegistry.stopInlet(inletId.toLong())
        ServiceRegistry.inletStore?.delete(inletId.toLong())
    }

    @Test
    fun `an active Slack inlet passes a mention to the governor and replies in the channel`() = LlmStub().use { llm -> StubServer("stubs/messaging/messaging_stub.py").use { stub ->
        val api = "${stub.baseUrl}/slack/api"
        // Set before testApplication starts the module, so the server's Slack plugin can read the
        // stub's address.
        System.setProperty("SOLTEMEX_PLUGIN_SLACK_API_URL", api)
        val bot = "xoxb-inlet-$run"
        // Posting as the bot to a channel named by the run returns the channel id that the inlet
        // listens on. This first "bot online" message is skipped later when the test looks for the
        // reply.
        val channel = slack(api, bot, "chat.postMessage", """{"channel":"#inlet-$run","text":"bot online"}""").str("channel")
        // The bot's user id builds the <@id> mention that the inlet reacts to.
        val botUserId = slack(api, bot, "auth.test", "{}").str("user_id")

        testApplication {
            application { module() }
            startApplication()
            // The governor answers an inlet's turn on its owner's own LLM setting (the stand-in); the
            // server has none that applies to all.
            val store = ServiceRegistry.platformStore!!
            val before = store.getSystemLlmConfig()
            store.upsertSystemLlmConfig(SystemLlmConfig())
            try {
                // Registration runs without an account, hence the empty token. The access token it
                // returns authorises every later call.
                val signup = postJson("/api/v2/auth/register", """{"email":"inlet-$run@test.example","password":"pw-$run","displayName":"Ina"}""", "")
                val token = Json.parseToJsonElement(signup.bodyAsText()).jsonObject["data"]!!.jsonObject.str("accessToken")
                val own = client.put("/api/v2/platform/me/llm") {
                    contentType(ContentType.Application.Json); bearerAuth(token)
                    setBody("""{"llmProvider":"OLLAMA","llmBaseUrl":"${llm.baseUrl}","governorModel":"stub-model"}""")
                }
                assertEquals(HttpStatusCode.OK, own.status, own.bodyAsText())
                val project = postJson("/api/v2/platform/projects", """{"name":"inlets $run"}""", token)
                assertEquals(HttpStatusCode.Created, project.status, project.bodyAsText())
                val projectId = Json.parseToJsonElement(project.bodyAsText()).jsonObject["data"]!!.jsonObject.str("projectId")

                val channelConfig = """{"botToken":"$bot","listenChannels":["$channel"]}"""
                // channelConfig is sent as a JSON string inside the body, not as an object, and
                // buildJsonObject escapes its quotes.
                val created = postJson("/api/v2/projects/$projectId/inlets",
                    buildJsonObject { put("channelType", "slack"); put("channelConfig", channelConfig); put("isActive", true) }.toString(), token)
                assertEquals(HttpStatusCode.Created, created.status, created.bodyAsText())
                // Unlike the signup and project replies, the inlet reply carries inletId at the
                // top level, not under data.
                val inletId = Json.parseToJsonElement(created.bodyAsText()).jsonObject.str("inletId")
                try {
                    Thread.sleep(1_000) // the first poll only marks where reading starts
                    // The mention is sent with a token other than the bot's, so it does not come
                    // from the bot itself.
                    slack(api, "xoxp-ina-$run", "chat.postMessage", """{"channel":"$channel","text":"<@$botUserId> ping $run"}""")
                    var reply: String? = null
                    // Polls up to 40 times, 500 ms apart, which is roughly 20 seconds plus request
                    // time. The reply is the first message that has a bot_id and is not the
                    // opening "bot online" post.
                    for (i in 0 until 40) {
                        val history = slack(api, bot, "conversations.history", """{"channel":"$channel"}""")["messages"]!!.jsonArray
                        reply = history.map { it.jsonObject }.firstOrNull { it["bot_id"] != null && it.str("text") != "bot online" }?.str("text")
                        if (reply != null) break
                        Thread.sleep(500)
                    }
                    assertNotNull(reply, "no reply from the inlet")
                    // The answer is expected to contain LlmStub's "Reply to: " echo of the mention
                    // text.
                    assertTrue("Reply to: ping $run" in reply, reply)

                    val stopped = postJson("/api/v2/projects/$projectId/inlets/$inletId/stop", "{}", token)
                    assertEquals(HttpStatusCode.OK, stopped.status)
                    // The stop reply carries running at the top level; it is read as text and must
                    // parse to false.
                    assertEquals(false, Json.parseToJsonElement(stopped.bodyAsText()).jsonObject["running"]!!.jsonPrimitive.content.toBoolean())
                    // A project id 100,000 above the real one does not own this inlet. Either 403
                    // or 404 is accepted.
                    val other = postJson("/api/v2/projects/${projectId.toLong() + 100_000}/inlets/$inletId/start", "{}", token)
                    assertTrue(other.status == HttpStatusCode.Forbidden || other.status == HttpStatusCode.NotFound, other.status.toString())
                } finally {
                    forget(inletId)
                }
            } finally {
                // Restores the config read before the test. When none was stored, an empty
                // SystemLlmConfig is written in its place.
                store.upsertSystemLlmConfig(before ?: SystemLlmConfig())
            }
        }
    } }

    @Test
    fun `a user's own inlets run as that user and only they can change them`() = testApplication {
        application { module() }
        // Registers an account named by the run and returns its access token and user id as a
        // pair.
        suspend fun signUp(name: String): Pair<String, String> {
            val signup = postJson("/api/v2/auth/register", """{"email":"$name-$run@test.example","password":"pw-$run","displayName":"$name"}""", "")
            val data = Json.parseToJsonElement(signup.bodyAsText()).jsonObject["data"]!!.jsonObject
            return data.str("accessToken") to data.str("userId")
        }
        val (token, userId) = signUp("owner")
        val (otherToken, _) = signUp("other")
        // Without a token the route answers 401.
        assertEquals(HttpStatusCode.Unauthorized, client.get("/api/v2/inlets/mine").status)

        val created = postJson("/api/v2/inlets/mine", """{"channelType":"telegram","channelConfig":"{}","isActive":false}""", token)
        assertEquals(HttpStatusCode.Created, created.status, created.bodyAsText())
        val inlet = Json.parseToJsonElement(created.bodyAsText()).jsonObject
        // An inlet created on the mine route targets the caller's own user id.
        assertEquals(userId, inlet.str("targetUserId"))
        val inletId = inlet.str("inletId")
        val mine = Json.parseToJsonElement(client.get("/api/v2/inlets/mine") { bearerAuth(token) }.bodyAsText()).jsonArray
        assertEquals(listOf(inletId), mine.map { it.jsonObject.str("inletId") })

        // Another user's delete gets 404. The owner's delete right after still succeeds, which
        // shows the failed attempt changed nothing.
        assertEquals(HttpStatusCode.NotFound, client.delete("/api/v2/inlets/mine/$inletId") { bearerAuth(otherToken) }.status)
        assertEquals(HttpStatusCode.OK, client.delete("/api/v2/inlets/mine/$inletId") { bearerAuth(token) }.status)
        // Whitespace is stripped, so only an empty JSON array passes, however it is formatted.
        assertEquals("[]", client.get("/api/v2/inlets/mine") { bearerAuth(token) }.bodyAsText().filterNot { it.isWhitespace() })
    }

    @Test
    fun `a bot profile above the project's member level is refused, whatever the case of its level`() = testApplication {
        application { module() }
        startApplication()
        // Stores a policy for the project numbered by the run, with members capped at VIEWER.
        ServiceRegistry.platformStore!!.upsertPolicy(ProjectPolicy(projectId = run.toLong(), memberPermissionLevel = "VIEWER"))
        // The bot profile asks for "operator" in lower case. The request must still be refused as
        // above VIEWER, with POLICY_VIOLATION in the body.
        val created = postJson("/api/v2/projects/$run/inlets",
            """{"channelType":"telegram","channelConfig":"{}","botProfile":"{\"permissionLevel\":\"operator\"}","isActive":false}""", "")
        assertEquals(HttpStatusCode.BadRequest, created.status, created.bodyAsText())
        assertTrue("POLICY_VIOLATION" in created.bodyAsText())
    }

    @Test
    fun `a channel's webhook reaches its running inlet and no other`() = StubServer("stubs/messaging/messaging_stub.py").use { stub ->
        System.setProperty("SOLTEMEX_PLUGIN_KAKAOWORK_API_URL", "${stub.baseUrl}/kakaowork/v1")
        testApplication {
            application { module() }
            val created = postJson("/api/v2/projects/$run/inlets",
                """{"channelType":"kakaowork","channelConfig":"{\"appKey\":\"k-$run\"}","isActive":true}""", "")
            assertEquals(HttpStatusCode.Created, created.status, created.bodyAsText())
            val inletId = Json.parseToJsonElement(created.bodyAsText()).jsonObject.str("inletId")
            // A KakaoWork-style action event; the same body is posted to each route below.
            val event = """{"user_id":"7","conversation_id":"9","action_name":"ok","value":"1"}"""
            try {

                // A url_verification body on the slack route gets its challenge echoed back, even
                // for this KakaoWork inlet.
                assertTrue("abc-$run" in postJson("/api/v2/inlet/slack/$inletId", """{"type":"url_verification","challenge":"abc-$run"}""", "").bodyAsText())
                assertEquals(HttpStatusCode.OK, postJson("/api/v2/inlet/kakaowork/$inletId", event, "").status)
                // Any other body on the slack route finds no inlet for this id, so only the route
                // that matches the channel type accepts events.
                assertEquals(HttpStatusCode.NotFound, postJson("/api/v2/inlet/slack/$inletId", event, "").status)
                postJson("/api/v2/projects/$run/inlets/$inletId/stop", "{}", "")
                // Once the inlet is stopped, its own channel route answers 404 as well.
                assertEquals(HttpStatusCode.NotFound, postJson("/api/v2/inlet/kakaowork/$inletId", event, "").status)
            } finally {
                forget(inletId)
            }
        }
    }
}
