package io.soltemex.knowledge

import io.soltemex.execution.LlmStub
import io.soltemex.memory.LongTermMemoryType
import io.soltemex.server.registry.ServiceRegistry
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertTrue

/** Users' long-term memory as the registry's session manager keeps it, on the LLM stand-in's embeddings. */
class LongTermMemoryTest {

    private val stub = LlmStub()

    @AfterTest
    fun close() {
        stub.close()
        System.clearProperty("SOLTEMEX_OLLAMA_URL")
    }

    @Test
    fun `a finished session is kept as an episode of its user and recalled by what was asked before and after a restart`() = runBlocking {
        System.setProperty("SOLTEMEX_OLLAMA_URL", stub.baseUrl)
        ServiceRegistry.start()
        val userId = Random.nextLong(10_000_000, 90_000_000)
        val sessions = ServiceRegistry.sessionManager
        val session = sessions.createSession(userId.toString())
        session.userId = userId
        // Named as asked, so its memory stands well above the memories of other users the store holds.
        val trip = "Book the glacier hike near Skaftafell for the hiking club"
        sessions.updateSessionTitle(userId.toString(), session.sessionId, trip)
        session.addUserMessage(trip)
        sessions.endSession(userId.toString(), session.sessionId)
        val asked = "hiking club glacier hike near Skaftafell"

        val memory = ServiceRegistry.memoryService!!
        val episode = memory.listMemories(userId, LongTermMemoryType.EPISODE).single()
        assertTrue("glacier" in episode.content, episode.content)
        assertTrue(episode.id in memory.recall(userId, asked).map { it.id })

        // A restarted registry embeds the stored memories again in the background.
        ServiceRegistry.start()
        val again = ServiceRegistry.memoryService!!
        withTimeout(30_000) { while (episode.id !in again.recall(userId, asked).map { it.id }) delay(200) }
        // Forgotten memories are not embedded again at the next start.
        again.forgetAll(userId)
        Unit
    }
}
