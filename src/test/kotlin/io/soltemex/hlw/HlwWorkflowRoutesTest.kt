package io.soltemex.hlw

import com.sun.net.httpserver.HttpServer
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
import java.net.InetSocketAddress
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

    /** A local HTTP service the Act node calls: answers `{"echo": <request body>}`. */
    private fun echoServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/echo") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            val reply = buildJsonObject { put("echo", body) }.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        start()
    }

    @Test
    fun `a Transform feeding an Act is created, run, and its result and node records read back`() = hlwApp {
        val server = echoServer()
        try {
            val id = "wf-$user"
            val workflow = """
                {"id":"$id","name":"greet $user","description":"greets through a local service","nodes":[
                  {"id":"make","type":"transform","description":"build the greeting","value":"hello {name}","output":"greeting"},
                  {"id":"send","type":"act","description":"send the greeting","input":"greeting","output":"sent",
                   "step":{"type":"API_CALL","params":{"method":"POST","url":"http://127.0.0.1:${server.address.port}/echo","body":"{greeting}"}}}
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
            assertEquals("hello Ada", result["variables"]!!.jsonObject["sent"]!!.jsonObject["echo"]!!.jsonPrimitive.content)

            val executionId = result["executionId"]!!.jsonPrimitive.content
            val again = client.get("/api/v2/workflows/executions/$executionId")
            assertEquals(HttpStatusCode.OK, again.status)
            assertEquals("COMPLETED", again.json()["status"]!!.jsonPrimitive.content)
            val listed = client.get("/api/v2/workflows/$id/executions").json()
            assertTrue(listed["executions"]!!.jsonArray.any { it.jsonObject["executionId"]!!.jsonPrimitive.content == executionId })
        } finally {
            server.stop(0)
        }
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
}
