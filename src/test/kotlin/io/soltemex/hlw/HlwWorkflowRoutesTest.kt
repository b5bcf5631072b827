package io.soltemex.hlw

import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.server.module
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** The workflow routes (RouteGroupE under `/api/v2`) through the server's module. */
class HlwWorkflowRoutesTest {

    private val user = Random.nextInt(100_000, 999_999).toString()

    private fun hlwApp(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { module() }
        block()
    }

    private suspend fun ApplicationTestBuilder.post(path: String, body: String): HttpResponse =
        client.post("/api/v2/workflows$path") { contentType(ContentType.Application.Json); setBody(body) }

    private fun create(workflow: String) = buildJsonObject { put("workflow", workflow) }.toString()

    private suspend fun HttpResponse.json(): JsonObject = Json.parseToJsonElement(bodyAsText()).jsonObject

    @Test
    fun `a Transform feeding an Act is created, run, and its result and node records read back`() = hlwApp {
        val id = "wf-$user"
        val workflow = """
            {"id":"$id","name":"greet $user","description":"greets through a local command","nodes":[
              {"id":"make","type":"transform","description":"build the greeting","value":"hello {name}","output":"greeting"},
              {"id":"send","type":"act","description":"print the greeting","input":"greeting","output":"printed",
               "step":{"type":"COMMAND","params":{"command":"echo '{greeting}' | tr a-z A-Z"}}}
            ]}
        """.trimIndent()
        val created = post("", create(workflow))
        assertEquals(HttpStatusCode.Created, created.status, created.bodyAsText())
        assertEquals(listOf("transform", "act"), created.json()["nodes"]!!.jsonArray.map { it.jsonObject["type"]!!.jsonPrimitive.content })

        val run = post("/$id/execute", """{"variables":{"name":"Ada"}}""")
        assertEquals(HttpStatusCode.OK, run.status, run.bodyAsText())
        val result = run.json()
        assertEquals("COMPLETED", result["status"]!!.jsonPrimitive.content, result.toString())
        val records = result["nodeRecords"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf("make" to "success", "send" to "success"), records.map { it["nodeId"]!!.jsonPrimitive.content to it["status"]!!.jsonPrimitive.content })
        assertEquals("HELLO ADA", result["variables"]!!.jsonObject["printed"]!!.jsonPrimitive.content)

        val executionId = result["executionId"]!!.jsonPrimitive.content
        val again = client.get("/api/v2/workflows/executions/$executionId")
        assertEquals(HttpStatusCode.OK, again.status)
        assertEquals("COMPLETED", again.json()["status"]!!.jsonPrimitive.content)
        val listed = client.get("/api/v2/workflows/$id/executions").json()
        assertTrue(listed["executions"]!!.jsonArray.any { it.jsonObject["executionId"]!!.jsonPrimitive.content == executionId })
    }

    @Test
    fun `a plug-in step works in the workflow owner's sandbox and reads nothing outside it`() = hlwApp {
        val id = "sandboxed-$user"
        val workflow = """{"id":"$id","name":"sandboxed $user","nodes":[{"id":"peek","type":"act","description":"read",
            "step":{"type":"PLUGIN","params":{"pluginId":"swissknife","action":"file_read","path":"/etc/passwd"}}}]}"""
        assertEquals(HttpStatusCode.Created, post("", create(workflow)).status)
        val result = post("/$id/execute", "{}").json()
        assertEquals("FAILED", result["status"]!!.jsonPrimitive.content, result.toString())
        assertTrue("escapes sandbox" in result.toString(), result.toString())
    }

    @Test
    fun `a workflow with a broken reference is refused with the validator's message`() = hlwApp {
        val workflow = """
            {"id":"broken-$user","name":"broken","nodes":[
              {"id":"pick","type":"decide","description":"choose","branches":{"yes":"missing","no":"end"}}
            ]}
        """.trimIndent()
        val created = post("", create(workflow))
        assertEquals(HttpStatusCode.BadRequest, created.status)
        val errors = created.json()["errors"]!!.jsonArray.map { it.jsonPrimitive.content }
        assertTrue(errors.any { it.endsWith("Branch 'yes' references non-existent node: 'missing'") }, "errors: $errors")
        assertEquals(HttpStatusCode.NotFound, client.get("/api/v2/workflows/broken-$user").status)
    }

    @Test
    fun `a webhook runs the workflow with the payload's data`() = hlwApp {
        val id = "hook-$user"
        val workflow = """
            {"id":"$id","name":"hook $user","nodes":[
              {"id":"shout","type":"transform","description":"shout the message","value":"{msg}!","output":"shouted"}
            ]}
        """.trimIndent()
        assertEquals(HttpStatusCode.Created, post("", create(workflow)).status)
        val hook = client.post("/api/v2/webhooks/$id") { contentType(ContentType.Application.Json); setBody("""{"data":{"msg":"hi"},"source":"test"}""") }
        assertEquals(HttpStatusCode.OK, hook.status, hook.bodyAsText())
        val triggered = hook.json()
        assertEquals("COMPLETED", triggered["status"]!!.jsonPrimitive.content)
        val run = client.get("/api/v2/workflows/executions/${triggered["executionId"]!!.jsonPrimitive.content}").json()
        assertEquals("hi!", run["variables"]!!.jsonObject["shouted"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a saved workflow is read back after the module restarts`() {
        val id = "kept-$user"
        val workflow = """{"id":"$id","name":"kept $user","nodes":[{"id":"n","type":"act","description":"noop","step":{"type":"NOOP"}}]}"""
        hlwApp { assertEquals(HttpStatusCode.Created, post("", create(workflow)).status) }
        hlwApp {
            val read = client.get("/api/v2/workflows/$id")
            assertEquals(HttpStatusCode.OK, read.status)
            assertEquals("kept $user", read.json()["name"]!!.jsonPrimitive.content)
            assertEquals("act", read.json()["nodes"]!!.jsonArray.single().jsonObject["type"]!!.jsonPrimitive.content)
        }
    }
}
