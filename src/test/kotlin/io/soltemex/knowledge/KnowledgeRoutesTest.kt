package io.soltemex.knowledge

import io.soltemex.execution.LlmStub
import io.soltemex.execution.impl.OpenAIProvider
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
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
import io.soltemex.server.config.JwtConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.UUID
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The knowledge, project memory and audit routes under `/api/v2`, through the server's own module on
 * the registry's platform store (MariaDB) and the LLM stand-in's embeddings.
 */
class KnowledgeRoutesTest {

    private val stub = LlmStub()
    private val run = UUID.randomUUID().toString().take(8)

    @AfterTest
    fun close() {
        stub.close()
        System.clearProperty("SOLTEMEX_OLLAMA_URL")
    }

    private fun app(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        System.setProperty("SOLTEMEX_OLLAMA_URL", stub.baseUrl)
        application { module() }
        startApplication()
        block()
    }

    /** A signed access token for `userId[.role,...]`. */
    private fun jwt(user: String) = JwtConfig.generateToken(user.substringBefore('.'),
        listOf("user") + user.substringAfter('.', "").split(',').filter { it.isNotEmpty() })

    private suspend fun ApplicationTestBuilder.send(method: String, path: String, token: String, body: String? = null): HttpResponse =
        when (method) {
            "GET" -> client.get("/api/v2$path") { bearerAuth(jwt(token)) }
            "DELETE" -> client.delete("/api/v2$path") { bearerAuth(jwt(token)) }
            else -> client.post("/api/v2$path") { bearerAuth(jwt(token)); contentType(ContentType.Application.Json); setBody(body ?: "{}") }
        }

    private suspend fun HttpResponse.data() = Json.parseToJsonElement(bodyAsText()).jsonObject["data"]!!

    @Test
    fun `two ingested documents, a search returns the passage of the right one`() = app {
        val admin = "1.admin"
        val docs = mapOf(
            "kb-tide-$run" to "Tide pools form on rocky shores where seawater stays behind at low tide. Starfish and anemones live in tide pools.",
            "kb-bread-$run" to "Sourdough bread rises with a starter of wild yeast and flour. Bakers feed the starter every day before baking bread."
        )
        for ((id, text) in docs) {
            val r = send("POST", "/knowledge/documents", admin, """{"documentId":"$id","title":"$id","content":"$text"}""")
            assertEquals(HttpStatusCode.Created, r.status, r.bodyAsText())
            assertTrue(r.data().jsonObject["chunkCount"]!!.jsonPrimitive.content.toInt() > 0, r.bodyAsText())
        }

        val search = send("POST", "/knowledge/search", admin,
            """{"query":"how do bakers feed a sourdough starter","topK":1,"filter":{"documentId":"kb-bread-$run"}}""")
        assertEquals(HttpStatusCode.OK, search.status, search.bodyAsText())
        val hit = search.data().jsonObject["results"]!!.jsonArray.single().jsonObject
        assertEquals("kb-bread-$run", hit["sourceId"]!!.jsonPrimitive.content)
        assertTrue("starter" in hit["content"]!!.jsonPrimitive.content)

        val unfiltered = send("POST", "/knowledge/search", admin, """{"query":"starfish anemones tide pools rocky shore","topK":20}""")
        val ids = unfiltered.data().jsonObject["results"]!!.jsonArray.map { it.jsonObject["sourceId"]!!.jsonPrimitive.content }
        assertTrue(ids.indexOf("kb-tide-$run") in 0 until (ids.indexOf("kb-bread-$run").takeIf { it >= 0 } ?: ids.size), ids.toString())

        val listed = send("GET", "/knowledge/documents?keyword=Sourdough", admin).data().jsonObject["documents"]!!.jsonArray
        assertTrue(listed.any { it.jsonObject["documentId"]!!.jsonPrimitive.content == "kb-bread-$run" })

        for (id in docs.keys) assertEquals(HttpStatusCode.OK, send("DELETE", "/knowledge/documents/$id", admin).status)
    }

    @Test
    fun `a chat turn's knowledge tools find and read an ingested document`() = app {
        val id = "kb-kiln-$run"
        send("POST", "/knowledge/documents", "1.admin", """{"documentId":"$id","title":"Kiln $run","content":"Glaze kiln$run fires at 1240 degrees."}""")
        val governor = ServiceRegistry.governor()
        val session = governor.startSession()
        val provider = OpenAIProvider.fromEnv("gpt-4o", apiKey = "k", baseUrl = "${stub.baseUrl}/v1")

        val found = governor.chat(session.sessionId, "knowledge_search 'kiln$run'", userId = "1", provider = provider).message
        assertTrue(id in found, found)
        val read = governor.chat(session.sessionId, "knowledge_read '$id'", userId = "1", provider = provider).message
        assertTrue("fires at 1240 degrees" in read, read)
        send("DELETE", "/knowledge/documents/$id", "1.admin")
    }

    @Test
    fun `a project memory written is listed back, and only to the project's members`() = app {
        val ps = ServiceRegistry.platformStore!!
        val owner = ps.createUser("mem-$run@test.soltemex", "Memory owner", "x")
        val project = ps.createProject("memories-$run", null, owner.userId, "")
        val path = "/projects/${project.projectId}/memories"

        val created = send("POST", path, owner.userId.toString(),
            """{"type":"decision","title":"Release day","content":"We ship on Fridays","keywords":"release"}""")
        assertEquals(HttpStatusCode.Created, created.status, created.bodyAsText())

        val listed = send("GET", path, owner.userId.toString()).data().jsonArray.map { it.jsonObject }
        assertEquals(listOf("Release day"), listed.map { it["title"]!!.jsonPrimitive.content })
        assertEquals("DECISION", listed.single()["type"]!!.jsonPrimitive.content)

        val stranger = ps.createUser("other-$run@test.soltemex", "Stranger", "x")
        assertEquals(HttpStatusCode.Forbidden, send("GET", path, stranger.userId.toString()).status)
    }

    @Test
    fun `a DACS vote on a dangerous action returns the risk verdict, and the vote appears in the audit list`() = app {
        val user = "77$run".filter { it.isDigit() }.take(9)
        val drop = send("POST", "/decisions", user,
            """{"name":"clean up","description":"drop the users table","toolName":"db_query","toolInput":{"sql":"DROP TABLE users"}}""")
        assertEquals(HttpStatusCode.OK, drop.status, drop.bodyAsText())
        val verdict = drop.data().jsonObject
        assertEquals("CRITICAL", verdict["riskLevel"]!!.jsonPrimitive.content)
        assertTrue(verdict["status"]!!.jsonPrimitive.content in setOf("REJECTED", "NEEDS_REVISION"), verdict.toString())
        assertEquals("true", verdict["escalated"]!!.jsonPrimitive.content)

        val read = send("POST", "/decisions", user,
            """{"name":"count users","toolName":"db_query","toolInput":{"sql":"SELECT count(*) FROM users"}}""").data().jsonObject
        assertEquals("INFO", read["riskLevel"]!!.jsonPrimitive.content)
        assertEquals("APPROVED", read["status"]!!.jsonPrimitive.content)

        val decisionId = verdict["decisionId"]!!.jsonPrimitive.content
        val audited = send("GET", "/audit?workflowId=$decisionId", user).data().jsonArray.single().jsonObject
        assertEquals("clean up", audited["workflowName"]!!.jsonPrimitive.content)
        assertEquals("CRITICAL", audited["riskLevel"]!!.jsonPrimitive.content)
        assertEquals(2, send("GET", "/audit?limit=10", user).data().jsonArray.size, "a user sees only their own records")

        if (verdict["status"]!!.jsonPrimitive.content == "NEEDS_REVISION") {
            val rejected = send("POST", "/decisions/$decisionId/reject", user, """{"reason":"not today"}""")
            assertEquals("true", rejected.data().jsonObject["rejected"]!!.jsonPrimitive.content)
            assertEquals("REJECTED", send("GET", "/decisions/$decisionId", user).data().jsonObject["status"]!!.jsonPrimitive.content)
        }
        assertEquals(HttpStatusCode.Conflict, send("POST", "/decisions/$decisionId/approve", user, """{"reason":"x"}""").status)
    }

    @Test
    fun `writing to the knowledge base is for admins`() = app {
        val r = send("POST", "/knowledge/documents", "42", """{"content":"anything"}""")
        assertEquals(HttpStatusCode.Forbidden, r.status)
    }
}
