package io.soltemex.hlw

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.soltemex.execution.LlmStub
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.server.config.Edition
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The schedule command (`soltemex-schedule` from a session's shell, answered by
 * `/api/v2/system/schedule`) and the scheduler that runs due schedules. The server listens on
 * `SOLTEMEX_PORT`, where the script calls it back.
 */
class ScheduleRoutesTest {

    private val run = Random.nextInt(100_000, 999_999)
    private val port = System.getenv("SOLTEMEX_PORT").toInt()

    private fun serve(block: suspend HttpClient.() -> Unit) {
        val server = embeddedServer(Netty, port = port, host = "127.0.0.1", module = Application::module).start(wait = false)
        val client = HttpClient(CIO) { defaultRequest { url("http://127.0.0.1:${this@ScheduleRoutesTest.port}") }; engine { requestTimeout = 0 } }
        try { runBlocking { client.block() } } finally { client.close(); server.stop(100, 1000) }
    }

    /** A new user and a session of theirs: (bearer token, user id, session id). */
    private suspend fun HttpClient.signUp(name: String): Triple<String, String, String> {
        val signup = post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"$name-$run@test.example","password":"pw-$run","displayName":"Sam"}""")
        }
        val data = Json.parseToJsonElement(signup.bodyAsText()).jsonObject["data"]!!.jsonObject
        val bearer = data["accessToken"]!!.jsonPrimitive.content
        val session = Json.parseToJsonElement(post("/api/v2/sessions") { bearerAuth(bearer) }.bodyAsText()).jsonObject["data"]!!.jsonObject
        return Triple(bearer, data["userId"]!!.jsonPrimitive.content, session["sessionId"]!!.jsonPrimitive.content)
    }

    /** `"$SOLTEMEX_SCHEDULE" <args>` run by the session's shell (`/sessions/{id}/exec`): its output. */
    private suspend fun HttpClient.schedule(bearer: String, sessionId: String, args: String): String {
        val exec = post("/api/v2/sessions/$sessionId/exec") {
            contentType(ContentType.Application.Json); bearerAuth(bearer)
            setBody(buildJsonObject { put("command", "\"${'$'}SOLTEMEX_SCHEDULE\" $args") }.toString())
        }.bodyAsText()
        return Json.parseToJsonElement(exec).jsonObject["data"]!!.jsonObject["stdout"]!!.jsonPrimitive.content.trim()
    }

    private suspend fun HttpClient.createWorkflow(bearer: String, id: String) {
        val workflow = """{"id":"$id","name":"nightly $run","nodes":[
            {"id":"stamp","type":"transform","description":"stamp","value":"ran for $run","output":"stamp"}]}"""
        val created = post("/api/v2/workflows") {
            contentType(ContentType.Application.Json); bearerAuth(bearer)
            setBody(buildJsonObject { put("workflow", workflow) }.toString())
        }
        assertEquals(HttpStatusCode.Created, created.status, created.bodyAsText())
    }

    @Test
    fun `a cron schedule added from the session's shell runs its workflow, and is listed and cancelled`() = LlmStub().use { llm ->
        serve {
            val (bearer, userId, sessionId) = signUp("sched")
            // A scheduled run uses its owner's own LLM.
            ServiceRegistry.platformStore!!.upsertUserLlmConfig(
                UserLlmConfig(userId.toLong(), llmProvider = "OLLAMA", llmBaseUrl = llm.baseUrl, governorModel = "stub")
            )
            val id = "sched-$run"
            createWorkflow(bearer, id)

            val refused = post("/api/v2/system/schedule") { header("X-Soltemex-Session-Token", "nobody"); setBody("list") }
            assertTrue(refused.bodyAsText().startsWith("ERROR: not allowed"))
            val added = schedule(bearer, sessionId, "add --text nightly --workflow $id --cron '* * * * *'")
            assertTrue(added.startsWith("SCHEDULED "), added)
            val jobId = added.removePrefix("SCHEDULED ").substringBefore(':')
            try {
                assertTrue(jobId in schedule(bearer, sessionId, "list"))
                var runs = 0
                for (i in 0 until 45) {
                    val listed = get("/api/v2/workflows/$id/executions") { bearerAuth(bearer) }.bodyAsText()
                    runs = Json.parseToJsonElement(listed).jsonObject["executions"]!!.jsonArray.size
                    if (runs > 0) break
                    Thread.sleep(1_000)
                }
                assertTrue(runs > 0, "the scheduler did not run the workflow")
            } finally {
                assertTrue(schedule(bearer, sessionId, "cancel $jobId").startsWith("CANCELLED $jobId"))
            }
            val (otherBearer, _, otherSession) = signUp("other")
            assertEquals("ERROR: no schedule with id $jobId", schedule(otherBearer, otherSession, "cancel $jobId"))
        }
    }

    @Test
    fun `the desktop's free plan refuses a scheduled workflow run`() {
        // The desktop has no sign-up route: the user and the session are made before the switch.
        var user = Triple("", "", "")
        serve { user = signUp("free") }
        ServiceRegistry.metaStore.setDesktopApp(true)
        try {
            serve {
                val added = schedule(user.first, user.third, "add --text nightly --workflow free-$run --in 10m")
                assertTrue(added.startsWith("ERROR: scheduled workflow runs need the Basic plan"), added)
            }
        } finally {
            ServiceRegistry.metaStore.setDesktopApp(false)
            Edition.initialize(ServiceRegistry.metaStore)
        }
    }
}
