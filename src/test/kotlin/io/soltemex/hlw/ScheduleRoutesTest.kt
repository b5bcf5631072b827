package io.soltemex.hlw

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.execution.LlmStub
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.util.LocalFileTools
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

/** The schedule command route (`/api/v2/system/schedule`) and the scheduler that runs due schedules. */
class ScheduleRoutesTest {

    private val run = Random.nextInt(100_000, 999_999)

    private suspend fun ApplicationTestBuilder.schedule(token: String, vararg lines: String): String =
        client.post("/api/v2/system/schedule") {
            header("X-Soltemex-Session-Token", token)
            setBody(lines.joinToString("\n"))
        }.bodyAsText()

    @Test
    fun `a cron schedule added through the route runs its workflow, and is listed and cancelled`() = LlmStub().use { llm ->
        testApplication {
            application { module() }
            val signup = client.post("/api/v2/auth/register") {
                contentType(ContentType.Application.Json)
                setBody("""{"email":"sched-$run@test.example","password":"pw-$run","displayName":"Sam"}""")
            }
            val data = Json.parseToJsonElement(signup.bodyAsText()).jsonObject["data"]!!.jsonObject
            val bearer = data["accessToken"]!!.jsonPrimitive.content
            val userId = data["userId"]!!.jsonPrimitive.content
            // A scheduled run uses its owner's own LLM.
            ServiceRegistry.platformStore!!.upsertUserLlmConfig(
                UserLlmConfig(userId.toLong(), llmProvider = "OLLAMA", llmBaseUrl = llm.baseUrl, governorModel = "stub")
            )

            val id = "sched-$run"
            val workflow = """{"id":"$id","name":"nightly $run","nodes":[
                {"id":"stamp","type":"transform","description":"stamp","value":"ran for $run","output":"stamp"}]}"""
            val created = client.post("/api/v2/workflows") {
                contentType(ContentType.Application.Json); bearerAuth(bearer)
                setBody(buildJsonObject { put("workflow", workflow) }.toString())
            }
            assertEquals(HttpStatusCode.Created, created.status, created.bodyAsText())

            val token = LocalFileTools.sessionToken("session-$run", userId)
            assertTrue(schedule("nobody").startsWith("ERROR: not allowed"))
            val added = schedule(token, "add", "--text", "nightly", "--workflow", id, "--cron", "* * * * *")
            assertTrue(added.startsWith("SCHEDULED "), added)
            val jobId = added.removePrefix("SCHEDULED ").substringBefore(':')
            try {
                assertTrue(jobId in schedule(token, "list"))
                var runs = 0
                for (i in 0 until 45) {
                    val listed = client.get("/api/v2/workflows/$id/executions") { bearerAuth(bearer) }.bodyAsText()
                    runs = Json.parseToJsonElement(listed).jsonObject["executions"]!!.jsonArray.size
                    if (runs > 0) break
                    Thread.sleep(1_000)
                }
                assertTrue(runs > 0, "the scheduler did not run the workflow")
            } finally {
                assertTrue(schedule(token, "cancel", jobId).startsWith("CANCELLED $jobId"))
            }
            assertEquals("ERROR: no schedule with id $jobId", schedule(LocalFileTools.sessionToken("other-$run", "1$userId"), "cancel", jobId))
        }
    }
}
