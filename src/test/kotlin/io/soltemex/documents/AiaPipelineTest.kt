/*
 * Drives the AIA document pipeline end to end through the server's module. Each test registers a
 * user whose LLM config points at an LlmStub server, opens a session and posts one chat message.
 * It then checks the returned event text and the phase decoded from the session record. Two tests
 * first write an `aiaState` into the record and end the in-memory session, so the chat has to
 * rebuild the session from that record and go on where the stored phase says.
 */
package io.soltemex.documents

import com.auth0.jwt.JWT
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import io.soltemex.execution.LlmStub
import io.soltemex.governor.AiaPhase
import io.soltemex.governor.DraftSpec
import io.soltemex.governor.aia.AiaDocumentEditor
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The AIA document pipeline started by the governor's document decision (the stand-in answers
 * with an `execute_task` call of task type DOCUMENT_AUTHOR): its phases as progress, the stored
 * phase, the catalog's error where a hidden prompt section is needed, and a restored session going
 * on at its stored phase.
 */
class AiaPipelineTest {

    private val stub = LlmStub()
    /**
     * A six-digit tag put into emails, passwords and titles, so each instance registers its own
     * users and can find its own text in responses.
     */
    private val run = Random.nextInt(100_000, 999_999)

    @AfterTest
    fun close() = stub.close()

    /**
     * Unwraps the `data` envelope of a response; the `!!` throws if the body has no `data` object.
     */
    private fun data(body: String): JsonObject = Json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject

    /** A user on the stand-in model and a new session of theirs: (token, session id). */
    private suspend fun ApplicationTestBuilder.userSession(name: String): Pair<String, String> {
        val registered = client.post("/api/v2/auth/register") {
            contentType(ContentType.Application.Json)
            setBody("""{"email":"$name-$run@test.example","password":"pw-$run","displayName":"$name"}""")
        }
        val token = data(registered.bodyAsText())["accessToken"]!!.jsonPrimitive.content
        // Sends the user's model calls to the LlmStub: provider OLLAMA at the stub's `baseUrl`
        // with governor model `stub-model`; the user id is the token's `userId` claim parsed from
        // a string to a Long.
        ServiceRegistry.platformStore!!.upsertUserLlmConfig(UserLlmConfig(
            userId = JWT.decode(token).getClaim("userId").asString().toLong(),
            llmProvider = "OLLAMA", llmBaseUrl = stub.baseUrl, governorModel = "stub-model",
        ))
        return token to data(client.post("/api/v2/sessions") { bearerAuth(token) }.bodyAsText())["sessionId"]!!.jsonPrimitive.content
    }

    private suspend fun ApplicationTestBuilder.chat(token: String, sessionId: String, message: String): String =
        client.post("/api/v2/sessions/$sessionId/chat") {
            contentType(ContentType.Application.Json)
            setBody(Json.encodeToString(JsonObject.serializer(), JsonObject(mapOf("message" to JsonPrimitive(message)))))
            bearerAuth(token)
        }.bodyAsText()

    /**
     * Null when the record has no `aiaState` yet; otherwise the phase decoded by the editor's
     * codec, which ignores unknown keys.
     */
    private fun storedPhase(sessionId: String): AiaPhase? =
        ServiceRegistry.sessionStore!!.getSessionRecord(sessionId)!!.aiaState
            ?.let { AiaDocumentEditor.sessionCodec.decode(it).phase }

    @Test
    fun `the document decision runs the pipeline up to the first hidden prompt and stores the phase it reached`() = testApplication {
        application { module() }
        val (token, sessionId) = userSession("aia")

        // A new session has no stored phase, so `runFlow` starts at RESEARCH (skip_research is not
        // set), and `enter` stores and reports it before the research system prompt is loaded;
        // that load fails, so no later phase is entered and RESEARCH stays stored.
        val events = chat(token, sessionId, "execute_task DOCUMENT_AUTHOR 'solar subsidies $run'")

        assertTrue("\"message\":\"AIA RESEARCH\"" in events, events)
        assertTrue("event: error\ndata: {\"message\":\"pdb section not found: aia-sections/AIA_R_SYSTEM\"}" in events, events)
        assertEquals(AiaPhase.RESEARCH, storedPhase(sessionId))
    }

    @Test
    fun `a restored session goes on at its stored phase and writes the document where the creations list finds it`() = testApplication {
        application { module() }
        val (token, sessionId) = userSession("aib")
        // What a run that got through verification leaves stored with the session.
        val section = "<section id=\"s1\"><h1>Solar $run</h1><p>Subsidies grew [ref-s1].</p></section>"
        // With phase STITCH and a non-empty chunk list, `resumePhase` returns STITCH itself, so
        // the run needs no model call and no prompt section.
        ServiceRegistry.sessionRepository!!.setSessionAiaState(sessionId, AiaDocumentEditor.sessionCodec.encode(
            DraftSpec(aiaPhase = AiaPhase.STITCH, aiaGeneratedChunks = listOf(section))
        ))
        // A restart: the session is gone from memory and comes back from its record.
        ServiceRegistry.governor().endSession(sessionId)
        ServiceRegistry.start()

        val events = chat(token, sessionId, "execute_task DOCUMENT_AUTHOR 'go on'")

        assertTrue("AIA STITCH" in events && "AIA RESEARCH" !in events, events)
        // The fragment has no `<title>`, so `stitch` takes the h1 text `Solar <run>` and turns the
        // space into an underscore, giving `Solar_<run>.html`.
        assertTrue("sessions/$sessionId/Solar_$run.html" in events, events)
        // The loop enters COMPLETE, which stores it, before the `else` branch returns the
        // document.
        assertEquals(AiaPhase.COMPLETE, storedPhase(sessionId))
        val mine = client.get("/api/v2/creations/mine") { bearerAuth(token) }.bodyAsText()
        assertTrue("\"title\": \"Solar $run\"" in mine && "\"kind\": \"report\"" in mine, mine)
    }

    @Test
    fun `a slide deck stored before any slide phase goes on as a slide deck`() = testApplication {
        application { module() }
        val (token, sessionId) = userSession("aic")
        // COMPOSE has no `SLIDE` in its name, so only `aiaSlide = true` makes `runFlow` treat the
        // run as a deck; with no chunks stored, `resumePhase` keeps COMPOSE.
        ServiceRegistry.sessionRepository!!.setSessionAiaState(sessionId, AiaDocumentEditor.sessionCodec.encode(
            DraftSpec(aiaPhase = AiaPhase.COMPOSE, aiaSlide = true)
        ))
        ServiceRegistry.governor().endSession(sessionId)
        ServiceRegistry.start()

        val events = chat(token, sessionId, "execute_task DOCUMENT_AUTHOR 'go on'")

        // COMPOSE asks with `contentSystemPrompt(slide = true)`, and the slide section's name in
        // the events shows that the slide flag came back from the record.
        assertTrue("AIA COMPOSE" in events && "aia-sections/AIA_C_SLIDE_SYSTEM" in events, events)
    }
}
