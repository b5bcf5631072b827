package io.soltemex.knowledge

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
        // Words of this run alone, so the memories of earlier runs, embedded again at each start, rank below it.
        val topic = List(4) { (1..8).map { ('a'..'z').random() }.joinToString("") }.joinToString(" ")
        session.addUserMessage("Plan the volcano field trip to Iceland in May: $topic")
        sessions.endSession(userId.toString(), session.sessionId)

        val memory = ServiceRegistry.memoryService!!
        val episode = memory.listMemories(userId, LongTermMemoryType.EPISODE).single()
        assertTrue("volcano" in episode.content, episode.content)
        assertTrue(episode.id in memory.recall(userId, "volcano $topic").map { it.id })

        // A restarted registry embeds the stored memories again in the background.
        ServiceRegistry.start()
        val again = ServiceRegistry.memoryService!!
        withTimeout(30_000) { while (episode.id !in again.recall(userId, "volcano $topic").map { it.id }) delay(200) }
        again.forgetAll(userId)
        Unit
    }
}
