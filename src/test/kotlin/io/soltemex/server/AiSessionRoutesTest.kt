/*
 * Drives the AI session HTTP routes end to end through testApplication running module(), with a
 * real client and bearer or X-API-Key auth. Each test registers a fresh user, stores an OLLAMA LLM
 * config pointing at the LlmStub server in ServiceRegistry.platformStore, and opens a session. It
 * then checks chat over SSE, queued messages and abort, daily quotas and audit records, file
 * upload and share links, control actions, workspace key loading, and access refusals. Two tests
 * bypass HTTP: one calls the governor with a recording provider, and one exercises
 * SessionEventStream directly.
 */
package io.soltemex.server

import com.auth0.jwt.JWT
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.execution.LlmStub
import io.soltemex.execution.impl.LlmProvider
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.server.registry.ServiceRegistry
import io.soltemex.server.session.SessionEvent
import io.soltemex.server.session.SessionEventStream
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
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

/**
 * The AI session routes through the server's module: a chat turn streamed over SSE with the LLM
 * stand-in as the user's model, the session's history, abort, and the errors of the chat route.
 */
class AiSessionRoutesTest {

    private val stub = LlmStub()
    /**
     * A six-digit suffix in emails and messages keeps users from different test instances apart,
     * since registration must answer Created. It also lets assertions match this run's text
     * exactly.
     */
    private val run = Random.nextInt(100_000, 999_999)

    @AfterTest
    fun close() = stub.close()

    /**
     * Each test gets a fresh test server with the full module installed before the block sends
     * requests through client.
     */
    private fun app(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { module() }
        block()
    }

    /**
     * Unwraps the response envelope's "data" object; the !! fails the test if the field is
     * missing.
     */
    private fun data(body: String): JsonObject = Json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject

    private suspend fun ApplicationTestBuilder.postJson(path: String, json: String, token: String): HttpResponse =
        client.post(path) {
            contentType(ContentType.Application.Json)
            setBody(json)
            bearerAuth(token)
        }

    /** A new user whose own LLM setting is the stand-in (Ollama needs no key); returns its token. */
    private suspend fun ApplicationTestBuilder.userWithModel(name: String): String {
        val response = client.post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"$name-$run@test.example","password":"pw-$run","displayName":"$name"}""")
        }
        assertEquals(HttpStatusCode.Created, response.status)
        val token = data(response.bodyAsText())["accessToken"]!!.jsonPrimitive.content
        // The user id is read from the access token's userId claim, then used to store the user's
        // own LLM config, so chats by this user go to the stub at stub.baseUrl.
        val userId = JWT.decode(token).getClaim("userId").asString().toLong()
        ServiceRegistry.platformStore!!.upsertUserLlmConfig(
            UserLlmConfig(userId = userId, llmProvider = "OLLAMA", llmBaseUrl = stub.baseUrl, governorModel = "stub-model")
        )
        return token
    }

    private suspend fun ApplicationTestBuilder.newSession(token: String): String {
        val created = client.post("/api/v2/sessions") { bearerAuth(token) }
        assertEquals(HttpStatusCode.Created, created.status)
        return data(created.bodyAsText())["sessionId"]!!.jsonPrimitive.content
    }

    @Test
    fun `a chat turn streams the governor's answer and history keeps both messages`() = app {
        val token = userWithModel("ada")
        val sessionId = newSession(token)

        val chat = postJson("/api/v2/sessions/$sessionId/chat", """{"message":"hello governor $run"}""", token)
        assertEquals(HttpStatusCode.OK, chat.status)
        assertTrue(chat.headers["Content-Type"]!!.startsWith("text/event-stream"))
        val events = chat.bodyAsText()
        // This takes the line right after "event: response" and strips the "data: " prefix. It
        // relies on the data line directly following the event line. first() throws when no
        // response event was sent.
        val response = events.lineSequence().dropWhile { it != "event: response" }.drop(1).first().removePrefix("data: ")
        val answer = Json.parseToJsonElement(response).jsonObject
        assertEquals(sessionId, answer["sessionId"]!!.jsonPrimitive.content)
        assertTrue("Reply to: hello governor $run" in answer["message"]!!.jsonPrimitive.content, response)
        assertTrue("event: done" in events)

        val history = client.get("/api/v2/sessions/$sessionId/history") { bearerAuth(token) }
        val messages = data(history.bodyAsText())["messages"]!!.jsonArray.map { it.jsonObject }
        // History holds exactly two messages for one turn, in order: the user's message and then
        // the governor's reply.
        assertEquals(listOf("USER", "GOVERNOR"), messages.map { it["role"]!!.jsonPrimitive.content })
        assertEquals("hello governor $run", messages[0]["content"]!!.jsonPrimitive.content)
        assertTrue("Reply to: hello governor $run" in messages[1]["content"]!!.jsonPrimitive.content)

        val listed = client.get("/api/v2/sessions") { bearerAuth(token) }
        assertTrue(sessionId in listed.bodyAsText())
        // After deletion the session id must vanish from the caller's session list.
        assertEquals(HttpStatusCode.OK, client.delete("/api/v2/sessions/$sessionId") { bearerAuth(token) }.status)
        assertTrue(sessionId !in client.get("/api/v2/sessions") { bearerAuth(token) }.bodyAsText())
    }

    @Test
    fun `a message during a running turn is queued, and abort stops the turn`() = app {
        val token = userWithModel("bea")
        val sessionId = newSession(token)
        coroutineScope {
            // The stand-in answers with a shell_run call of the quoted command.
            val turn = async { postJson("/api/v2/sessions/$sessionId/chat", """{"message":"use shell_run 'sleep 20'"}""", token) }
            // The 2-second wait gives the first turn time to start its 20-second shell_run, so the
            // next message finds a turn running.
            delay(2_000)
            // A message sent meanwhile is queued for the running turn and only acknowledged.
            val queued = postJson("/api/v2/sessions/$sessionId/chat", """{"message":"and then?"}""", token).bodyAsText()
            // The queued message still gets an SSE body, but only an acknowledgement followed by
            // done.
            assertTrue("\"status\":\"ACKNOWLEDGE\"" in queued && "event: done" in queued, queued)
            val started = System.currentTimeMillis()
            val abort = client.post("/api/v2/sessions/$sessionId/abort") { bearerAuth(token) }
            assertTrue(data(abort.bodyAsText())["success"]!!.jsonPrimitive.content.toBoolean(), abort.bodyAsText())
            // The cancelled turn ends its response; the test engine reports that as a cancellation.
            runCatching { turn.await() }
            // Without abort the sleep would hold the turn for 20 seconds, so ending in under 10
            // seconds shows abort cut it short.
            assertTrue(System.currentTimeMillis() - started < 10_000, "the turn ran on after abort")
        }
        val idle = client.post("/api/v2/sessions/$sessionId/abort") { bearerAuth(token) }
        // Once the turn has ended, a second abort finds nothing to stop.
        assertEquals("No running turn", data(idle.bodyAsText())["message"]!!.jsonPrimitive.content)
    }


    @Test
    fun `a message queued during a turn is answered by that turn and kept in the history`() = app {
        val token = userWithModel("fay")
        val sessionId = newSession(token)
        coroutineScope {
            // sleep 4 outlasts the 2-second delay, so the second message arrives while this turn
            // is still running.
            val turn = async { postJson("/api/v2/sessions/$sessionId/chat", """{"message":"use shell_run 'sleep 4'"}""", token).bodyAsText() }
            delay(2_000)
            val queued = postJson("/api/v2/sessions/$sessionId/chat", """{"message":"and then $run?"}""", token).bodyAsText()
            assertTrue("\"status\":\"ACKNOWLEDGE\"" in queued, queued)
            val answered = turn.await()
            // The reply to the queued message appears in the first turn's own SSE body, so that
            // turn picked up the queue before finishing.
            assertTrue("Reply to: and then $run?" in answered, answered)
        }
        val history = client.get("/api/v2/sessions/$sessionId/history") { bearerAuth(token) }
        val users = data(history.bodyAsText())["messages"]!!.jsonArray.map { it.jsonObject }
            .filter { it["role"]!!.jsonPrimitive.content == "USER" }.map { it["content"]!!.jsonPrimitive.content }
        // Both user messages are stored in arrival order, even though the second only got an
        // acknowledgement.
        assertEquals(listOf("use shell_run 'sleep 4'", "and then $run?"), users)
    }

    @Test
    fun `a shell_run command with more output than a pipe holds returns its output`() = app {
        val token = userWithModel("hal")
        val sessionId = newSession(token)
        // seq 1 30000 writes 168,894 bytes (9×2 + 90×3 + 900×4 + 9000×5 + 20001×6). That is well
        // past a 64 KiB pipe buffer, so the output must be read while the command runs.
        val answered = postJson("/api/v2/sessions/$sessionId/chat", """{"message":"use shell_run 'seq 1 30000'"}""", token).bodyAsText()
        assertTrue("Tool shell_run returned: exit_code=0" in answered, answered.take(1000))
    }

    @Test
    fun `a turn is one audit record - one request toward the daily limit, its steps and tokens in statistics and the audit list`() = app {
        val token = userWithModel("gil")
        val projects = client.get("/api/v2/platform/projects") { bearerAuth(token) }
        // This uses the first project listed for the new user; first() throws if registration
        // created none.
        val projectId = Json.parseToJsonElement(projects.bodyAsText()).jsonObject["data"]!!.jsonArray
            .first().jsonObject["projectId"]!!.jsonPrimitive.content
        suspend fun limit(perDay: Int) {
            val policy = client.put("/api/v2/platform/projects/$projectId/policy") {
                contentType(ContentType.Application.Json)
                setBody("""{"maxRequestsPerDay":$perDay}""")
                bearerAuth(token)
            }
            assertEquals(HttpStatusCode.OK, policy.status, policy.bodyAsText())
        }
        // A limit of 1 lets exactly one chat through for this project's sessions.
        limit(1)
        val key = data(postJson("/api/v2/platform/projects/$projectId/api-keys", """{"label":"quota"}""", token).bodyAsText())["apiKey"]!!.jsonPrimitive.content
        // The session is opened with the project API key instead of the bearer token, so its chats
        // count against that project's policy.
        val sessionId = data(client.post("/api/v2/sessions") { header("X-API-Key", key) }.bodyAsText())["sessionId"]!!.jsonPrimitive.content
        suspend fun chat(message: String) = client.post("/api/v2/sessions/$sessionId/chat") {
            contentType(ContentType.Application.Json)
            setBody("""{"message":"$message"}""")
            header("X-API-Key", key)
        }

        assertEquals(HttpStatusCode.OK, chat("hello $run").status)
        val refused = chat("and once more")
        assertEquals(HttpStatusCode.TooManyRequests, refused.status)
        // The message reports used and allowed counts, here 1 of 1.
        assertTrue("Daily request limit exceeded (1/1)" in refused.bodyAsText(), refused.bodyAsText())

        // Raising the limit to 5 lets the next turn through; the refused request does not block
        // it.
        limit(5)
        val twoSteps = "run shell_run 'echo one' then shell_run 'echo two'"
        assertEquals(HttpStatusCode.OK, chat(twoSteps).status)
        val audit = Json.parseToJsonElement(client.get("/api/v2/audit?sessionId=$sessionId") { bearerAuth(token) }.bodyAsText())
            .jsonObject["data"]!!.jsonArray.map { it.jsonObject }
        // Audit records come newest first and number only two: the refused request left none, and
        // a turn with several steps is one record.
        assertEquals(listOf(twoSteps, "hello $run"), audit.map { it["userInput"]!!.jsonPrimitive.content })
        // The two-step turn records two nodes; the plain reply records none.
        assertEquals(listOf(2, 0), audit.map { it["nodeCount"]!!.jsonPrimitive.content.toInt() })
        // The stand-in counts words: "Reply to: hello <run>".
        assertEquals(4, audit[1]["llmCompletionTokens"]!!.jsonPrimitive.content.toInt())
        val detail = data(client.get("/api/v2/audit/${audit[0]["auditId"]!!.jsonPrimitive.content}") { bearerAuth(token) }.bodyAsText())
        // nodeRecordsJson is a JSON string inside the JSON response, so it is parsed a second
        // time.
        val steps = Json.parseToJsonElement(detail["nodeRecordsJson"]!!.jsonPrimitive.content).jsonArray.map { it.jsonObject }
        assertEquals(listOf("shell_run" to "SUCCESS", "shell_run" to "SUCCESS"), steps.map { it["nodeType"]!!.jsonPrimitive.content to it["status"]!!.jsonPrimitive.content })

        val statistics = data(client.get("/api/v2/sessions/$sessionId/statistics") { header("X-API-Key", key) }.bodyAsText())
        // executionCount is 2: two turns, not the three steps or the three chat requests.
        assertEquals(2, statistics["executionCount"]!!.jsonPrimitive.content.toInt(), statistics.toString())
        for ((total, field) in listOf("totalPromptTokens" to "llmPromptTokens", "totalCompletionTokens" to "llmCompletionTokens")) {
            val spent = audit.sumOf { it[field]!!.jsonPrimitive.content.toLong() }
            assertTrue(spent > 0, audit.toString())
            // For both prompt and completion tokens, the session totals must equal the sum over
            // the audit records, and that sum must be above zero.
            assertEquals(spent, statistics[total]!!.jsonPrimitive.content.toLong(), statistics.toString())
        }
    }


    @Test
    fun `an uploaded page is shared through a control link, and control refuses what it can't do`() = app {
        val token = userWithModel("eve")
        val sessionId = newSession(token)
        val page = "<html><body><section>page $run</section></body></html>"
        val upload = client.post("/api/v2/sessions/$sessionId/upload-file") {
            bearerAuth(token)
            setBody(MultiPartFormDataContent(formData {
                append("file", page.toByteArray(), Headers.build {
                    append(HttpHeaders.ContentDisposition, "filename=\"deck.html\"")
                    append(HttpHeaders.ContentType, "text/html")
                })
            }))
        }
        assertEquals(HttpStatusCode.OK, upload.status, upload.bodyAsText())

        val link = postJson("/api/v2/sessions/$sessionId/control", """{"action":"createShareLink"}""", token)
        // The share token comes back in the control response's message field.
        val shareToken = data(link.bodyAsText())["message"]!!.jsonPrimitive.content
        // The share route needs no credentials and returns the uploaded page byte for byte; an
        // unknown token gets 404.
        assertEquals(page, client.get("/share/$shareToken").bodyAsText())
        assertEquals(HttpStatusCode.NotFound, client.get("/share/not-a-token").status)

        val switch = postJson("/api/v2/sessions/$sessionId/control", """{"action":"switch","targetId":"nope"}""", token)
        assertEquals(HttpStatusCode.NotFound, switch.status)
        // An action name the control route does not know gets 400 and is named in the error text.
        val unknown = postJson("/api/v2/sessions/$sessionId/control", """{"action":"fly"}""", token)
        assertEquals(HttpStatusCode.BadRequest, unknown.status)
        assertTrue("Unknown action: fly" in unknown.bodyAsText())
    }

    @Test
    fun `setWorkspace reads the SSH key only from the user's key folder`() = app {
        val token = userWithModel("kai")
        val sessionId = newSession(token)
        // The test points user.home at a temporary directory, creating a key under .ssh and a file
        // outside it. The finally block restores the property and deletes the directory whatever
        // the outcome.
        val home = System.getProperty("user.home")
        val dir = kotlin.io.path.createTempDirectory("home").toFile()
        val key = java.io.File(dir, ".ssh/id_test").apply { parentFile.mkdirs(); writeText("key $run") }
        val notes = java.io.File(dir, "notes.txt").apply { writeText("notes $run") }
        System.setProperty("user.home", dir.path)
        try {
            // Both setWorkspace calls reuse one session. The second expects null, so a path
            // outside .ssh must not be read and the earlier key must not be kept.
            for ((path, read) in listOf(key.path to "key $run", notes.path to null)) {
                postJson("/api/v2/sessions/$sessionId/control",
                    """{"action":"setWorkspace","workspace":"w","params":{"sshHost":"h","sshUser":"u","sshKeyPath":"$path"}}""", token)
                assertEquals(read, ServiceRegistry.sessionManager.getSession(sessionId)!!.context.lastSshParams?.get("private_key"))
            }
        } finally {
            System.setProperty("user.home", home)
            dir.deleteRecursively()
        }
    }

    @Test
    fun `a slide added to a page whose sections sit in an o-container leaves each old section once`() = app {
        val token = userWithModel("gus")
        val sessionId = newSession(token)
        // Both sections sit inside the o-container div, not directly in body.
        val page = "<html><body><div class=\"o-container\"><section>one $run</section><section>two $run</section></div></body></html>"
        client.post("/api/v2/sessions/$sessionId/upload-file") {
            bearerAuth(token)
            setBody(MultiPartFormDataContent(formData {
                append("file", page.toByteArray(), Headers.build {
                    append(HttpHeaders.ContentDisposition, "filename=\"deck.html\"")
                    append(HttpHeaders.ContentType, "text/html")
                })
            }))
        }
        val control = "/api/v2/sessions/$sessionId/control"
        // Section index 0 ("one") is deleted before a slide is added, so "two" is the only old
        // section left.
        assertEquals(HttpStatusCode.OK, postJson(control, """{"action":"deleteSection","params":{"sectionIndex":"0"}}""", token).status)
        assertEquals(HttpStatusCode.OK, postJson(control, """{"action":"addSlide"}""", token).status)
        val shareToken = data(postJson(control, """{"action":"createShareLink"}""", token).bodyAsText())["message"]!!.jsonPrimitive.content
        val html = client.get("/share/$shareToken").bodyAsText()
        // split gives one more piece than there are matches: one occurrence yields two pieces, so
        // 1 means the section was not duplicated.
        assertEquals(1, html.split("two $run").size - 1, html)
    }

    @Test
    fun `the text of a file uploaded to the session goes to the model with the next turn`() = app {
        val token = userWithModel("fay")
        val sessionId = newSession(token)
        client.post("/api/v2/sessions/$sessionId/upload-file") {
            bearerAuth(token)
            setBody(MultiPartFormDataContent(formData {
                append("file", "The keeper's cat is named Biscuit$run.".toByteArray(), Headers.build {
                    append(HttpHeaders.ContentDisposition, "filename=\"notes.txt\"")
                })
            }))
        }
        // An OpenAI-style provider is pointed at the stub's /v1 path with API key "k", so requests
        // go to the stub.
        val stand = OpenAIProvider.fromEnv("gpt-4o", apiKey = "k", baseUrl = "${stub.baseUrl}/v1")
        val requests = mutableListOf<LlmRequest>()
        // Delegation with by forwards every LlmProvider member to stand, except call, which
        // records each request before passing it on.
        val recording = object : LlmProvider by stand {
            override suspend fun call(request: LlmRequest) = stand.call(request.also { requests += it })
        }
        // The governor is called directly with the recording provider, not through the chat route,
        // so the requests it builds can be inspected.
        ServiceRegistry.governor().chat(sessionId, "what is the cat called?", provider = recording)
        // orEmpty treats a null system prompt as empty, so the check then fails instead of
        // throwing.
        assertTrue("Biscuit$run" in requests.first().systemPrompt.orEmpty(), requests.first().systemPrompt)
    }

    @Test
    fun `chat to a session that is not the caller's is refused`() = app {
        val token = userWithModel("cy")
        // A session id that does not exist gets 403 with FORBIDDEN, the same status as another
        // user's session.
        val missing = postJson("/api/v2/sessions/no-such-session/chat", """{"message":"hi"}""", token)
        assertEquals(HttpStatusCode.Forbidden, missing.status)
        assertTrue("FORBIDDEN" in missing.bodyAsText())

        val other = newSession(userWithModel("dot"))
        assertEquals(HttpStatusCode.Forbidden, postJson("/api/v2/sessions/$other/chat", """{"message":"hi"}""", token).status)
        // A request with no credentials at all gets 401 rather than 403.
        assertEquals(HttpStatusCode.Unauthorized, client.post("/api/v2/sessions/$other/chat").status)
    }

    @Test
    fun `a turn's event stream keeps every token and the answer while the writer has not read them yet`() = runBlocking {
        val stream = SessionEventStream()
        // Nothing reads the channel until after close, so all 200 prompt events and the response
        // must be held in the channel's buffer.
        repeat(200) { stream.updatePrompt("t$it ") }
        stream.sendResponse("ANSWER", "done", "governor", isFinal = true)
        stream.close()
        val events = stream.channel.toList()
        // Exactly 201 events, 200 prompt updates and one response, with the response last, show
        // that none were dropped and their order was kept.
        assertEquals(201, events.size)
        assertTrue(events.last() is SessionEvent.ResponseEvent)
    }
}
