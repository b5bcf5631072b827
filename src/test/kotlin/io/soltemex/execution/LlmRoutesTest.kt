package io.soltemex.execution

import io.ktor.client.request.bearerAuth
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
import io.soltemex.platform.crypto.AesEncryption
import io.soltemex.platform.model.SystemLlmConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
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

/** The user LLM config, the model catalog and the scripts' LLM routes, through the module and the LLM stand-in. */
class LlmRoutesTest {

    private val stub = LlmStub()
    private val run = Random.nextInt(100_000, 999_999)

    @AfterTest
    fun stop() = stub.close()

    private fun json(body: String): JsonObject = Json.parseToJsonElement(body).jsonObject

    private suspend fun ApplicationTestBuilder.send(path: String, body: String, token: String, put: Boolean = false): HttpResponse {
        val block: io.ktor.client.request.HttpRequestBuilder.() -> Unit = {
            contentType(ContentType.Application.Json)
            setBody(body)
            bearerAuth(token)
        }
        return if (put) client.put(path, block) else client.post(path, block)
    }

    private suspend fun ApplicationTestBuilder.register(name: String): String {
        val response = client.post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"$name-$run@test.example","password":"pw-$run","displayName":"$name"}""")
        }
        return json(response.bodyAsText())["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content
    }

    @Test
    fun `a user's LLM config is saved once its model is verified, and the catalog lists models`() = testApplication {
        application { module() }
        val token = register("llm")
        val body = """{"llmProvider":"OPENAI","llmBaseUrl":"${stub.baseUrl}/v1","apiKey":"sk-test","governorModel":"%s"}"""

        val unknown = send("/api/v2/platform/me/llm", body.format("gpt-nonexistent"), token, put = true)
        assertEquals(HttpStatusCode.BadRequest, unknown.status)
        assertEquals("MODEL_VERIFY_FAILED", json(unknown.bodyAsText())["error"]!!.jsonObject["code"]!!.jsonPrimitive.content)

        assertEquals(HttpStatusCode.OK, send("/api/v2/platform/me/llm", body.format("gpt-5.4-mini"), token, put = true).status)
        val saved = json(client.get("/api/v2/platform/me/llm") { bearerAuth(token) }.bodyAsText())["data"]!!.jsonObject
        assertEquals("gpt-5.4-mini", saved["governorModel"]!!.jsonPrimitive.content)
        assertEquals("true", saved["hasApiKey"]!!.jsonPrimitive.content)
        assertEquals("OPENAI", saved["connectedProviders"]!!.jsonArray.single().jsonObject["provider"]!!.jsonPrimitive.content)

        // providers.json's names: the catalog files Gemini under GEMINI, and the codex models come from it.
        val models = json(client.get("/api/v2/platform/me/llm/models?provider=gemini") { bearerAuth(token) }.bodyAsText())
        val providers = models["data"]!!.jsonObject["models"]!!.jsonArray.map { it.jsonObject["provider"]!!.jsonPrimitive.content }
        assertTrue(providers.isNotEmpty() && providers.all { it == "GEMINI" }, "$providers")
        val userId = com.auth0.jwt.JWT.decode(token).getClaim("userId").asString().toLong()
        ServiceRegistry.platformStore!!.updateUser(userId, isAdmin = true)
        val admin = json(send("/api/v2/auth/login", """{"email":"llm-$run@test.example","password":"pw-$run"}""", "").bodyAsText())["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content
        val codex = json(client.get("/api/v2/system/codex/models") { bearerAuth(admin) }.bodyAsText())["models"]!!.jsonArray.map { it.jsonPrimitive.content }
        assertTrue(listOf("gpt-5.4-mini", "o3", "gpt-4.1-nano").all { it in codex }, "$codex")
    }

    @Test
    fun `llm-generate and llm-decide answer from the system LLM, OpenAI-compatible and Anthropic`() = testApplication {
        application { module() }
        val token = register("pline")
        val store = ServiceRegistry.platformStore!!
        val before = store.getSystemLlmConfig()
        try {
            store.upsertSystemLlmConfig(SystemLlmConfig("OPENAI", "${stub.baseUrl}/v1", AesEncryption.encrypt("sk-test"),
                "gpt-5.4-mini", "gpt-5.4-nano", applyToAll = true))
            val generated = send("/api/v2/system/llm-generate", """{"instruction":"Name a prime number."}""", token)
            assertEquals(HttpStatusCode.OK, generated.status, generated.bodyAsText())
            assertEquals("Reply to: Name a prime number.", json(generated.bodyAsText())["output"]!!.jsonPrimitive.content)
            assertEquals("gpt-5.4-nano", json(generated.bodyAsText())["model"]!!.jsonPrimitive.content)

            store.upsertSystemLlmConfig(SystemLlmConfig("ANTHROPIC", stub.baseUrl, AesEncryption.encrypt("sk-test"),
                "claude-sonnet-4-6", null, applyToAll = true))
            val anthropic = send("/api/v2/system/llm-generate", """{"instruction":"Summarise:","input":"the tide is high"}""", token)
            assertEquals("Reply to: Summarise:\n\nthe tide is high", json(anthropic.bodyAsText())["output"]!!.jsonPrimitive.content)

            val decided = send("/api/v2/system/llm-decide", """{"question":"Which colour is the sky?","choices":["blue","red"]}""", token)
            assertEquals("blue", json(decided.bodyAsText())["choice"]!!.jsonPrimitive.content)
            assertEquals(HttpStatusCode.Unauthorized, send("/api/v2/system/llm-generate", """{"instruction":"x"}""", "not-a-token").status)
        } finally {
            before?.let { store.upsertSystemLlmConfig(it) } ?: store.upsertSystemLlmConfig(SystemLlmConfig())
        }
    }

    @Test
    fun `the connection test calls the given provider once and reports its reply or its failure`() = testApplication {
        application { module() }
        val token = register("conn")
        val body = """{"provider":"ANTHROPIC","baseUrl":"%s","apiKey":"sk-test","model":"claude-sonnet-4-6"}"""
        val ok = json(send("/api/v2/platform/me/llm/test", body.format(stub.baseUrl), token).bodyAsText())["data"]!!.jsonObject
        assertEquals("true", ok["success"]!!.jsonPrimitive.content)
        assertEquals("Connection successful: Reply to: Say 'ok' in one word.", ok["message"]!!.jsonPrimitive.content)
        val down = json(send("/api/v2/platform/me/llm/test", body.format("http://127.0.0.1:9"), token).bodyAsText())["data"]!!.jsonObject
        assertEquals("false", down["success"]!!.jsonPrimitive.content)
    }
}
