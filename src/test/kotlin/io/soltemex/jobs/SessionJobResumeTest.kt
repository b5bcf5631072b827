package io.soltemex.jobs

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.soltemex.execution.LlmStub
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * A session's shell runs `soltemex-job` (its command environment names the script, the session
 * token and the port): the job routes list and cancel the job; when it ends, the governor resumes
 * the session. The server listens on `SOLTEMEX_PORT`, where the script calls it back.
 */
class SessionJobResumeTest {

    private val stub = LlmStub()
    private val run = Random.nextInt(100_000, 999_999)
    private val port = System.getenv("SOLTEMEX_PORT").toInt()
    private val server = embeddedServer(Netty, port = port, host = "127.0.0.1", module = Application::module).start(wait = false)
    private val client = HttpClient(CIO) { defaultRequest { url("http://127.0.0.1:${this@SessionJobResumeTest.port}") }; engine { requestTimeout = 0 } }

    @AfterTest
    fun close() {
        client.close()
        server.stop(100, 1000)
        stub.close()
    }

    private fun data(body: String): JsonObject = Json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject

    /** A new user on the LLM stand-in and a session of theirs: (bearer token, session id). */
    private suspend fun session(name: String): Pair<String, String> {
        val registered = client.post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"$name-$run@test.example","password":"pw-$run","displayName":"job"}""")
        }
        val user = data(registered.bodyAsText())
        val token = user["accessToken"]!!.jsonPrimitive.content
        ServiceRegistry.platformStore!!.upsertUserLlmConfig(UserLlmConfig(
            userId = user["userId"]!!.jsonPrimitive.content.toLong(), llmProvider = "OLLAMA", llmBaseUrl = stub.baseUrl, governorModel = "stub-model"))
        return token to data(client.post("/api/v2/sessions") { bearerAuth(token) }.bodyAsText())["sessionId"]!!.jsonPrimitive.content
    }

    @Test
    fun `a job the chat turn's shell starts resumes the session with the governor's answer when it ends`() = runBlocking {
        val (token, sessionId) = session("job")
        // The stand-in answers with a shell_run call of the quoted command.
        val turn = client.post("/api/v2/sessions/$sessionId/chat") {
            contentType(ContentType.Application.Json)
            setBody("""{"message":"use shell_run '${'$'}SOLTEMEX_JOB run --name report-$run -- sleep 3'"}""")
            bearerAuth(token)
        }.bodyAsText()
        val jobId = assertNotNull(Regex("JOB (j-\\S+) RUNNING").find(turn), turn).groupValues[1]

        // When the job ends, the session's history gets the resume notice naming the job, then the resumed turn's answer.
        var messages = emptyList<JsonObject>()
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline && messages.size < 4) {
            delay(500)
            val history = client.get("/api/v2/sessions/$sessionId/history") { bearerAuth(token) }
            messages = data(history.bodyAsText())["messages"]!!.jsonArray.map { it.jsonObject }
        }
        assertEquals(listOf("USER", "GOVERNOR", "GOVERNOR", "GOVERNOR"), messages.map { it["role"]!!.jsonPrimitive.content }, messages.toString())
        assertTrue(jobId in messages[2]["content"]!!.jsonPrimitive.content, messages.toString())
        assertTrue(messages[3]["content"]!!.jsonPrimitive.content.startsWith("Tool shell_run returned:"), messages.toString())
    }

    @Test
    fun `a job the session's exec starts is listed by the job routes and cancelled`() = runBlocking {
        val (token, sessionId) = session("jobc")
        val exec = client.post("/api/v2/sessions/$sessionId/exec") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("command", "\"${'$'}SOLTEMEX_JOB\" run --name long-$run -- sleep 60") }.toString())
            bearerAuth(token)
        }.bodyAsText()
        val started = data(exec)["stdout"]!!.jsonPrimitive.content
        assertTrue(started.startsWith("JOB j-"), exec)
        val jobId = started.removePrefix("JOB ").substringBefore(' ')

        val listed = data(client.get("/api/v2/jobs") { bearerAuth(token) }.bodyAsText())["jobs"]!!.jsonArray.map { it.jsonObject }
        val job = listed.single { it["id"]!!.jsonPrimitive.content == jobId }
        assertEquals("RUNNING", job["status"]!!.jsonPrimitive.content)
        assertEquals("long-$run", job["name"]!!.jsonPrimitive.content)

        val cancelled = client.post("/api/v2/jobs/$jobId/cancel") { bearerAuth(token) }.bodyAsText()
        assertEquals("""{"success":true}""", cancelled)
        var status = ""
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline && status != "CANCELLED") {
            delay(200)
            status = data(client.get("/api/v2/jobs/$jobId") { bearerAuth(token) }.bodyAsText())["status"]!!.jsonPrimitive.content
        }
        assertEquals("CANCELLED", status)
    }
}
