package io.soltemex.jobs

import com.auth0.jwt.JWT
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.soltemex.execution.LlmStub
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.util.LocalFileTools
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** A session's `soltemex-job run` starts a background job; the job routes list and cancel it; when it ends, the governor resumes the session. */
class SessionJobResumeTest {

    private val stub = LlmStub()
    private val run = Random.nextInt(100_000, 999_999)

    @AfterTest
    fun close() = stub.close()

    private fun data(body: String): JsonObject = Json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject

    @Test
    fun `a job started by the session command resumes the session with the governor's answer when it ends`() = testApplication {
        application { module() }
        val registered = client.post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"job-$run@test.example","password":"pw-$run","displayName":"job"}""")
        }
        val token = data(registered.bodyAsText())["accessToken"]!!.jsonPrimitive.content
        val userId = JWT.decode(token).getClaim("userId").asString()
        ServiceRegistry.platformStore!!.upsertUserLlmConfig(
            UserLlmConfig(userId = userId.toLong(), llmProvider = "OLLAMA", llmBaseUrl = stub.baseUrl, governorModel = "stub-model")
        )
        val sessionId = data(client.post("/api/v2/sessions") { bearerAuth(token) }.bodyAsText())["sessionId"]!!.jsonPrimitive.content
        client.post("/api/v2/sessions/$sessionId/chat") {
            contentType(ContentType.Application.Json)
            setBody("""{"message":"build the report"}""")
            bearerAuth(token)
        }.bodyAsText()

        // What the soltemex-job script sends with the session token the session's commands carry.
        val started = client.post("/api/v2/system/job") {
            header("X-Soltemex-Session-Token", LocalFileTools.sessionToken(sessionId, userId))
            setBody("run\n--name\nreport\n--\nsleep 4; echo report-$run written")
        }
        assertEquals(HttpStatusCode.OK, started.status)
        val text = started.bodyAsText()
        assertTrue(text.startsWith("JOB j-") && "RUNNING" in text, text)
        val jobId = text.removePrefix("JOB ").substringBefore(' ')

        var messages = emptyList<JsonObject>()
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline &&
            messages.lastOrNull()?.get("content")?.jsonPrimitive?.content?.startsWith("Reply to: [soltemex BACKGROUND JOB") != true) {
            delay(500)
            val history = client.get("/api/v2/sessions/$sessionId/history") { bearerAuth(token) }
            messages = data(history.bodyAsText())["messages"]!!.jsonArray.map { it.jsonObject }
        }
        val last = messages.last()["content"]!!.jsonPrimitive.content
        assertTrue(last.startsWith("Reply to: [soltemex BACKGROUND JOB $jobId SUCCEEDED"), messages.toString())
        assertTrue("report-$run written" in last, last)
    }

    @Test
    fun `a job started through system job is listed by the job routes and cancelled`() = testApplication {
        application { module() }
        val registered = client.post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"jobc-$run@test.example","password":"pw-$run","displayName":"job"}""")
        }
        val token = data(registered.bodyAsText())["accessToken"]!!.jsonPrimitive.content
        val userId = JWT.decode(token).getClaim("userId").asString()
        ServiceRegistry.platformStore!!.upsertUserLlmConfig(
            UserLlmConfig(userId = userId.toLong(), llmProvider = "OLLAMA", llmBaseUrl = stub.baseUrl, governorModel = "stub-model")
        )
        val sessionId = data(client.post("/api/v2/sessions") { bearerAuth(token) }.bodyAsText())["sessionId"]!!.jsonPrimitive.content
        client.post("/api/v2/sessions/$sessionId/chat") {
            contentType(ContentType.Application.Json)
            setBody("""{"message":"start the long job"}""")
            bearerAuth(token)
        }.bodyAsText()
        val started = client.post("/api/v2/system/job") {
            header("X-Soltemex-Session-Token", LocalFileTools.sessionToken(sessionId, userId))
            setBody("run\n--name\nlong-$run\n--\nsleep 60")
        }.bodyAsText()
        assertTrue(started.startsWith("JOB j-"), started)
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
