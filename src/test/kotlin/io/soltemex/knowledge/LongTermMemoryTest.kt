/*
 * Checks per-user long-term memory built from ended sessions. LlmStub's address is set as
 * SOLTEMEX_OLLAMA_URL so that embeddings come from the stub. The first test drives ServiceRegistry
 * directly. It ends a titled session, finds the single EPISODE memory by recall, then starts the
 * registry again and waits until the memory is embedded once more with updatedAt unchanged. The
 * second test goes through the HTTP routes with two accounts and checks that the owner's memory
 * appears neither in the other user's recalled prompt text nor in their knowledge search, filtered
 * or not. Each test clears its owner's memories at the end.
 */
package io.soltemex.knowledge

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import io.soltemex.execution.LlmStub
import io.soltemex.governor.recallMemoryText
import io.soltemex.memory.LongTermMemoryType
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Users' long-term memory as the registry's session manager keeps it, on the LLM stand-in's embeddings; each user's own. */
class LongTermMemoryTest {

    /**
     * One stub per test instance, closed after each test.
     */
    private val stub = LlmStub()

    @AfterTest
    fun close() {
        stub.close()
        // Cleared so that later tests in the same JVM don't reach a closed stub.
        System.clearProperty("SOLTEMEX_OLLAMA_URL")
    }

    @Test
    fun `a finished session is kept as an episode of its user and recalled by what was asked before and after a restart`() = runBlocking {
        System.setProperty("SOLTEMEX_OLLAMA_URL", stub.baseUrl)
        ServiceRegistry.start()
        val userId = Random.nextLong(10_000_000, 90_000_000)
        val sessions = ServiceRegistry.sessionManager
        val session = sessions.createSession(userId.toString())
        // The session is created under the id as a string. The memory calls below use the Long,
        // which is set on the session here.
        session.userId = userId
        // Named as asked, so its memory scores well above the recall threshold.
        val trip = "Book the glacier hike near Skaftafell for the hiking club"
        sessions.updateSessionTitle(userId.toString(), session.sessionId, trip)
        session.addUserMessage(trip)
        sessions.endSession(userId.toString(), session.sessionId)
        // The query uses the title's words in another order and without "Book the", so recall has
        // to match by similarity, not by exact text.
        val asked = "hiking club glacier hike near Skaftafell"

        val memory = ServiceRegistry.memoryService!!
        // single() fails when ending the session stored no episode or more than one.
        val episode = memory.listMemories(userId, LongTermMemoryType.EPISODE).single()
        assertTrue("glacier" in episode.content, episode.content)
        assertTrue(episode.id in memory.recall(userId, asked).map { it.id })

        // A restarted registry embeds the stored memories again in the background.
        ServiceRegistry.start()
        val again = ServiceRegistry.memoryService!!
        // Polls every 200 ms. withTimeout throws after 30 seconds and fails the test.
        withTimeout(30_000) { while (episode.id !in again.recall(userId, asked).map { it.id }) delay(200) }
        // Embedding it again leaves its place in the recency order (updated_at) as it was.
        withTimeout(30_000) { while (!again.listMemories(userId, LongTermMemoryType.EPISODE).single().embeddingSynced) delay(200) }
        // Compared with the updatedAt read before the second start.
        assertEquals(episode.updatedAt, again.listMemories(userId, LongTermMemoryType.EPISODE).single().updatedAt)
        // Forgotten memories are not embedded again at the next start.
        again.forgetAll(userId)
        // Ends the block with Unit, so runBlocking and the test function return Unit.
        Unit
    }

    @Test
    fun `a user's memory reaches neither another user's system prompt nor their knowledge search`() = testApplication {
        System.setProperty("SOLTEMEX_OLLAMA_URL", stub.baseUrl)
        application { module() }
        startApplication()
        val run = Random.nextInt(100_000, 999_999)
        // Sends to any /api/v2 path; a null token sends no Authorization header.
        suspend fun send(path: String, token: String?, body: String, method: HttpMethod = HttpMethod.Post) = client.request("/api/v2$path") {
            this.method = method
            token?.let { bearerAuth(it) }
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        suspend fun register(name: String) = Json.parseToJsonElement(send("/auth/register", null,
            """{"email":"$name-$run@test.example","password":"pw-$run","displayName":"$name"}""").bodyAsText())
            .jsonObject["data"]!!.jsonObject
        suspend fun newSession(token: String) = Json.parseToJsonElement(send("/sessions", token, "{}").bodyAsText())
            .jsonObject["data"]!!.jsonObject["sessionId"]!!.jsonPrimitive.content

        val owner = register("ida")
        val ownerToken = owner["accessToken"]!!.jsonPrimitive.content
        // Points the owner's own LLM setting at the stub. The status of this call is not checked.
        send("/platform/me/llm", ownerToken, """{"llmProvider":"OLLAMA","llmBaseUrl":"${stub.baseUrl}","governorModel":"stub-model"}""", HttpMethod.Put)
        val trip = "Feed the axolotl Quill$run at noon"
        val ownerSession = newSession(ownerToken)
        // The body is read, so the chat turn has answered before the session is deleted.
        send("/sessions/$ownerSession/chat", ownerToken, """{"message":"$trip"}""").bodyAsText()
        // Ending the session keeps it as an episode of its user.
        send("/sessions/$ownerSession", ownerToken, "", HttpMethod.Delete)
        val ownerId = owner["userId"]!!.jsonPrimitive.long
        val memory = ServiceRegistry.memoryService!!
        // Content is lowercased before the search, and the marker is written in lower case too.
        assertTrue(memory.recall(ownerId, trip).any { "quill$run" in it.content.lowercase() })

        val otherToken = register("jo")["accessToken"]!!.jsonPrimitive.content
        // Fetched from the session manager, because recallMemoryText takes a session object rather
        // than an id.
        val otherSession = ServiceRegistry.sessionManager.getSession(newSession(otherToken))!!
        // A null result means nothing was recalled, and becomes an empty string.
        val prompt = ServiceRegistry.governor().recallMemoryText(otherSession, trip).orEmpty()
        assertFalse("quill$run" in prompt.lowercase(), prompt)
        // A topK of 50 widens the search, so a leaked memory would not drop out by rank alone.
        val search = send("/knowledge/search", otherToken, """{"query":"$trip","topK":50}""")
        assertEquals(HttpStatusCode.OK, search.status, search.bodyAsText())
        val found = Json.parseToJsonElement(search.bodyAsText()).jsonObject["data"]!!.jsonObject["results"].toString()
        assertFalse("quill$run" in found.lowercase(), found)
        // A search with a filter keeps it the owner's alone too.
        suspend fun filtered(token: String) = Json.parseToJsonElement(send("/knowledge/search", token,
            """{"query":"$trip","topK":50,"filter":{"memoryType":"EPISODE"}}""").bodyAsText()).jsonObject["data"]!!.jsonObject["results"].toString().lowercase()
        // The same EPISODE filter finds nothing for the other user but finds the memory for its
        // owner, so the filter itself still works.
        assertFalse("quill$run" in filtered(otherToken))
        assertTrue("quill$run" in filtered(ownerToken))
        memory.forgetAll(ownerId)
    }
}
