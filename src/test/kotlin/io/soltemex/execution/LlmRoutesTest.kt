/*
 * Runs the server module against the LLM stub and exercises LLM configuration over HTTP. It covers
 * per-user settings with model verification, the model catalogs, and the system-wide setting used
 * by the generate and decide routes and by members' chat. It also covers a project's shared
 * setting reached through a project API key, the connection test for every provider kind, and
 * switching a user's active source. Users are created through the register route with a random run
 * suffix, because the platform store is shared across tests and runs. Tests that change the system
 * LLM, bridge or codex config read the old value first and restore it in finally.
 */
package io.soltemex.execution

import com.auth0.jwt.JWT
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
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
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The user, system and project LLM configs, the source switch, the model catalog, the connection
 * test and the scripts' LLM routes, through the module and the LLM stand-in.
 */
class LlmRoutesTest {

    private val stub = LlmStub()
    /**
     * A number from 100000 to 999998, added to every email and password so repeated runs do not
     * collide with earlier users.
     */
    private val run = Random.nextInt(100_000, 999_999)

    @AfterTest
    fun stop() = stub.close()

    private fun json(body: String): JsonObject = Json.parseToJsonElement(body).jsonObject

    /**
     * Sends body as JSON with a bearer token, by PUT when put is set and by POST otherwise; the
     * login call passes an empty token.
     */
    private suspend fun ApplicationTestBuilder.send(path: String, body: String, token: String, put: Boolean = false): HttpResponse {
        val block: io.ktor.client.request.HttpRequestBuilder.() -> Unit = {
            contentType(ContentType.Application.Json)
            setBody(body)
            bearerAuth(token)
        }
        return if (put) client.put(path, block) else client.post(path, block)
    }

    /** A registered user made administrator, signed in again so the token carries the role. */
    private suspend fun ApplicationTestBuilder.admin(name: String): String {
        // The JWT is only decoded, not verified, to read its userId claim, which is a string
        // converted to a Long.
        val userId = JWT.decode(register(name)).getClaim("userId").asString().toLong()
        // The role is set directly in the store; the first token was issued before it, hence the
        // second login.
        ServiceRegistry.platformStore!!.updateUser(userId, isAdmin = true)
        val login = send("/api/v2/auth/login", """{"email":"$name-$run@test.example","password":"pw-$run"}""", "")
        return json(login.bodyAsText())["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content
    }

    /** A chat turn in a new session of the caller ([auth] signs each request); the SSE text. */
    private suspend fun ApplicationTestBuilder.chat(message: String, auth: HttpRequestBuilder.() -> Unit): String {
        val created = client.post("/api/v2/sessions", auth)
        // The message is placed into the JSON text unescaped, so it must contain no quote or
        // backslash.
        val sessionId = json(created.bodyAsText())["data"]!!.jsonObject["sessionId"]!!.jsonPrimitive.content
        // The whole streamed response is read as one string, and the tests search it for the reply
        // text.
        return client.post("/api/v2/sessions/$sessionId/chat") {
            auth()
            contentType(ContentType.Application.Json)
            setBody("""{"message":"$message"}""")
        }.bodyAsText()
    }

    private suspend fun ApplicationTestBuilder.register(name: String): String {
        val response = client.post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"$name-$run@test.example","password":"pw-$run","displayName":"$name"}""")
        }
        // Returns the new user's access token, taken from the data envelope.
        return json(response.bodyAsText())["data"]!!.jsonObject["accessToken"]!!.jsonPrimitive.content
    }

    @Test
    fun `a user's LLM config is saved once its model is verified, and the catalog lists models`() = testApplication {
        application { module() }
        val token = register("llm")
        val body = """{"llmProvider":"OPENAI","llmBaseUrl":"${stub.baseUrl}/v1","apiKey":"sk-test","governorModel":"%s"}"""

        // An unknown model is rejected with 400 and MODEL_VERIFY_FAILED; the next PUT, with a
        // model the stub knows, is accepted.
        val unknown = send("/api/v2/platform/me/llm", body.format("gpt-nonexistent"), token, put = true)
        assertEquals(HttpStatusCode.BadRequest, unknown.status)
        assertEquals("MODEL_VERIFY_FAILED", json(unknown.bodyAsText())["error"]!!.jsonObject["code"]!!.jsonPrimitive.content)

        assertEquals(HttpStatusCode.OK, send("/api/v2/platform/me/llm", body.format("gpt-5.4-mini"), token, put = true).status)
        val saved = json(client.get("/api/v2/platform/me/llm") { bearerAuth(token) }.bodyAsText())["data"]!!.jsonObject
        assertEquals("gpt-5.4-mini", saved["governorModel"]!!.jsonPrimitive.content)
        // The response reports hasApiKey rather than the key, and the saved provider appears
        // exactly once among connectedProviders.
        assertEquals("true", saved["hasApiKey"]!!.jsonPrimitive.content)
        assertEquals("OPENAI", saved["connectedProviders"]!!.jsonArray.single().jsonObject["provider"]!!.jsonPrimitive.content)

        // providers.json's names: the catalog files Gemini under GEMINI, and the codex models come from it.
        val models = json(client.get("/api/v2/platform/me/llm/models?provider=gemini") { bearerAuth(token) }.bodyAsText())
        // A lower-case gemini in the query still yields entries filed as GEMINI, and every entry
        // must be one of them.
        val providers = models["data"]!!.jsonObject["models"]!!.jsonArray.map { it.jsonObject["provider"]!!.jsonPrimitive.content }
        assertTrue(providers.isNotEmpty() && providers.all { it == "GEMINI" }, "$providers")
        val admin = admin("llm-admin")
        // The codex catalog needs an administrator token and returns models at the top level, not
        // inside data.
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
            // The key is stored already encrypted. gpt-5.4-mini is the governor model and
            // gpt-5.4-nano the second model.
            store.upsertSystemLlmConfig(SystemLlmConfig("OPENAI", "${stub.baseUrl}/v1", AesEncryption.encrypt("sk-test"),
                "gpt-5.4-mini", "gpt-5.4-nano", applyToAll = true))
            val generated = send("/api/v2/system/llm-generate", """{"instruction":"Name a prime number."}""", token)
            assertEquals(HttpStatusCode.OK, generated.status, generated.bodyAsText())
            assertEquals("Reply to: Name a prime number.", json(generated.bodyAsText())["output"]!!.jsonPrimitive.content)
            // llm-generate reports gpt-5.4-nano, the config's second model, not the governor
            // model.
            assertEquals("gpt-5.4-nano", json(generated.bodyAsText())["model"]!!.jsonPrimitive.content)
            // The stand-in's reply repeats the question: "Reply to: Notice the answer: yes ..."; the
            // choice named as a word wins over "no" inside "Notice".
            val named = send("/api/v2/system/llm-decide", """{"question":"Notice the answer: yes","choices":["no","yes"]}""", token)
            assertEquals("yes", json(named.bodyAsText())["choice"]!!.jsonPrimitive.content, named.bodyAsText())

            store.upsertSystemLlmConfig(SystemLlmConfig("ANTHROPIC", stub.baseUrl, AesEncryption.encrypt("sk-test"),
                "claude-sonnet-4-6", null, applyToAll = true))
            val anthropic = send("/api/v2/system/llm-generate", """{"instruction":"Summarise:","input":"the tide is high"}""", token)
            // The input follows the instruction after a blank line: "Summarise:", then "\n\n",
            // then "the tide is high".
            assertEquals("Reply to: Summarise:\n\nthe tide is high", json(anthropic.bodyAsText())["output"]!!.jsonPrimitive.content)

            val decided = send("/api/v2/system/llm-decide", """{"question":"Which colour is the sky?","choices":["blue","red"]}""", token)
            // The reply only repeats the question, which names neither colour, and the test
            // expects the first choice.
            assertEquals("blue", json(decided.bodyAsText())["choice"]!!.jsonPrimitive.content)
            // A malformed bearer token is refused with 401.
            assertEquals(HttpStatusCode.Unauthorized, send("/api/v2/system/llm-generate", """{"instruction":"x"}""", "not-a-token").status)
        } finally {
            // When there was no earlier config, an empty SystemLlmConfig replaces the test's, so
            // no later test inherits its applyToAll.
            before?.let { store.upsertSystemLlmConfig(it) } ?: store.upsertSystemLlmConfig(SystemLlmConfig())
        }
    }

    @Test
    fun `the connection test reaches the stand-in through every provider kind and reports a failure`() = testApplication {
        application { module() }
        val token = register("conn")
        val admin = admin("conn-admin")
        val meta = ServiceRegistry.metaStore
        val bridge = meta.getBridgeConfig()
        val codex = meta.getCodexConfig()
        try {
            // The Claude kinds reach the bridge (not made active, so chat doesn't fall back to it); Codex its CLI.
            send("/api/v2/system/bridge", """{"url":"${stub.baseUrl}","active":false}""", admin, put = true)
            send("/api/v2/system/codex", """{"binaryPath":"${File("stubs/llm/bin/codex").absolutePath}","active":true}""", admin, put = true)
            // The two Claude kinds and Codex take no base URL; they go through the bridge and the
            // codex binary saved above.
            val kinds = mapOf(
                "OPENAI" to "${stub.baseUrl}/v1", "QWEN" to "${stub.baseUrl}/v1", "DEEPSEEK" to "${stub.baseUrl}/v1",
                "ANTHROPIC" to stub.baseUrl, "GEMINI" to "${stub.baseUrl}/v1beta", "OLLAMA" to stub.baseUrl,
                "CLAUDE_CODE" to null, "CLAUDE_BRIDGE" to null, "CODEX" to null)
            for ((provider, baseUrl) in kinds) {
                // For OPENAI this yields
                // {"provider":"OPENAI","baseUrl":"<stub>/v1","apiKey":"sk-test"}; a null base URL
                // leaves the baseUrl member out.
                val body = """{"provider":"$provider",${baseUrl?.let { "\"baseUrl\":\"$it\"," } ?: ""}"apiKey":"sk-test"}"""
                val result = json(send("/api/v2/platform/me/llm/test", body, token).bodyAsText())["data"]!!.jsonObject
                // Every kind must return the stub's reply to the fixed probe prompt; the provider
                // name serves as the failure message.
                assertEquals("Connection successful: Reply to: Say 'ok' in one word.", result["message"]!!.jsonPrimitive.content, provider)
            }
            // The stub does not listen at this address, and the route reports the failure inside
            // data as success false.
            val body = """{"provider":"ANTHROPIC","baseUrl":"http://127.0.0.1:9","apiKey":"sk-test","model":"claude-sonnet-4-6"}"""
            val down = json(send("/api/v2/platform/me/llm/test", body, token).bodyAsText())["data"]!!.jsonObject
            assertEquals("false", down["success"]!!.jsonPrimitive.content)
        } finally {
            // The earlier bridge and codex configs are restored, or deleted when none existed
            // before the test.
            bridge?.let { meta.upsertBridgeConfig(it) } ?: meta.deleteBridgeConfig()
            codex?.let { meta.upsertCodexConfig(it) } ?: meta.deleteCodexConfig()
        }
    }

    @Test
    fun `the admin's system LLM with applyToAll answers the chat of a member without a setting`() = testApplication {
        application { module() }
        val admin = admin("sys-admin")
        val member = register("sys-member")
        val store = ServiceRegistry.platformStore!!
        val before = store.getSystemLlmConfig()
        try {
            val body = """{"llmProvider":"OPENAI","llmBaseUrl":"${stub.baseUrl}/v1","apiKey":"sk-test","governorModel":"gpt-5.4-mini","applyToAll":true}"""
            // A non-administrator's PUT of the system LLM is refused with 403.
            assertEquals(HttpStatusCode.Forbidden, send("/api/v2/system/llm", body, member, put = true).status)
            val saved = json(send("/api/v2/system/llm", body, admin, put = true).bodyAsText())["data"]!!.jsonObject
            assertEquals("true", saved["hasApiKey"]!!.jsonPrimitive.content)
            assertEquals("true", saved["applyToAll"]!!.jsonPrimitive.content)
            // The member has no LLM setting of its own, so the reply in the SSE text can only come
            // from the system config with applyToAll.
            val events = chat("hello system $run") { bearerAuth(member) }
            assertTrue("Reply to: hello system $run" in events, events)
        } finally {
            store.upsertSystemLlmConfig(before ?: SystemLlmConfig())
        }
    }

    @Test
    fun `a project's LLM answers its members`() = testApplication {
        application { module() }
        val owner = register("proj-owner")
        val member = register("proj-member")
        val projects = json(client.get("/api/v2/platform/projects") { bearerAuth(owner) }.bodyAsText())["data"]!!.jsonArray
        // Takes the owner's first project, so registration must already have given the owner one;
        // first() throws on an empty list.
        val projectId = projects.first().jsonObject["projectId"]!!.jsonPrimitive.content
        // Adds the member by the same email the register helper used, including the run suffix.
        send("/api/v2/platform/projects/$projectId/members", """{"email":"proj-member-$run@test.example","role":"MEMBER"}""", owner)
        val llm = """{"llmProvider":"OPENAI","llmBaseUrl":"${stub.baseUrl}/v1","apiKey":"sk-test","governorModel":"gpt-5.4-mini","shareKeyWithMembers":true}"""
        // Only the owner may set the project's LLM; the member gets 403.
        assertEquals(HttpStatusCode.Forbidden, send("/api/v2/platform/projects/$projectId/llm", llm, member, put = true).status)
        val policy = json(send("/api/v2/platform/projects/$projectId/llm", llm, owner, put = true).bodyAsText())["data"]!!.jsonObject
        assertEquals("true", policy["hasAnthropicKey"]!!.jsonPrimitive.content)

        // The member works in the project through a project API key.
        val key = json(send("/api/v2/platform/projects/$projectId/api-keys", """{"label":"chat"}""", member).bodyAsText())
        val rawKey = key["data"]!!.jsonObject["apiKey"]!!.jsonPrimitive.content
        // The chat requests carry only the X-API-Key header, with no bearer token.
        val events = chat("hello project $run") { header("X-API-Key", rawKey) }
        assertTrue("Reply to: hello project $run" in events, events)
    }

    @Test
    fun `switch changes the source the user's setting shows and the next chat uses`() = testApplication {
        application { module() }
        val token = register("switch")
        val userId = JWT.decode(token).getClaim("userId").asString().toLong()
        val store = ServiceRegistry.platformStore!!
        val before = store.getSystemLlmConfig()
        try {
            // The user's own setting points nowhere; the system's (not applied to all) at the stand-in.
            store.upsertUserLlmConfig(UserLlmConfig(userId, "OLLAMA", "http://127.0.0.1:9", governorModel = "stub-model"))
            store.upsertSystemLlmConfig(SystemLlmConfig("OPENAI", "${stub.baseUrl}/v1", AesEncryption.encrypt("sk-test"), "gpt-5.4-mini"))
            val sources = json(client.get("/api/v2/platform/me/llm/sources") { bearerAuth(token) }.bodyAsText())["data"]!!.jsonObject
            // SYSTEM must be among the offered sources before the test switches to it.
            assertTrue(sources["sources"]!!.jsonArray.any { it.jsonObject["source"]!!.jsonPrimitive.content == "SYSTEM" }, "$sources")

            val switched = send("/api/v2/platform/me/llm/switch", """{"source":"SYSTEM"}""", token)
            assertEquals(HttpStatusCode.OK, switched.status, switched.bodyAsText())
            // Saving the own setting keeps the chosen source.
            send("/api/v2/platform/me/llm", """{"llmBaseUrl":"http://127.0.0.1:9"}""", token, put = true)
            val me = json(client.get("/api/v2/platform/me/llm") { bearerAuth(token) }.bodyAsText())["data"]!!.jsonObject
            // After the PUT of the user's own setting, activeSource still reads SYSTEM.
            assertEquals("SYSTEM", me["activeSource"]!!.jsonPrimitive.content)
            val events = chat("hello switch $run") { bearerAuth(token) }
            // The user's own base URL is not the stub's, so the reply can only come from the
            // system's OpenAI config.
            assertTrue("Reply to: hello switch $run" in events, events)
        } finally {
            // Only the system config is restored; the user config belongs to this run's new user.
            store.upsertSystemLlmConfig(before ?: SystemLlmConfig())
        }
    }
}
