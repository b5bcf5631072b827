/*
 * Checks the service registry that the application module builds on the test database. Values
 * written during one module start must be read back after a second start, the session repository
 * must keep each field separate, and the governor must fall back to the system LLM. startModule
 * runs the module and sends one request, so ServiceRegistry is filled before the test reads it.
 */
package io.soltemex.platform

import io.ktor.client.request.get
import io.ktor.server.testing.testApplication
import io.soltemex.execution.LlmStub
import io.soltemex.platform.crypto.AesEncryption
import io.soltemex.platform.model.SystemLlmConfig
import io.soltemex.platform.model.UserLlmConfig
import io.soltemex.platform.store.SessionRecord
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The registry as Application.module() builds it on the test database. */
class PlatformRegistryTest {

    private fun startModule() = testApplication {
        application { module() }
        client.get("/")
    }

    @Test
    fun `a value written through the platform store is read back through the registry after a restart`() {
        val email = "restart-${UUID.randomUUID()}@test.local"
        startModule()
        // Kept to compare with the store after the restart, which must be a new instance.
        val before = ServiceRegistry.platformStore!!
        val user = before.createUser(email, "Restart", "hash")
        // Only the provider and the governor model are set; the other fields take their defaults.
        before.upsertUserLlmConfig(UserLlmConfig(user.userId, llmProvider = "OPENAI", governorModel = "gpt-restart"))

        startModule()
        assertNotSame(before, ServiceRegistry.platformStore)
        val repository = ServiceRegistry.platformRepository()!!
        val again = assertNotNull(repository.findUserByName(email))
        assertEquals(user.userId, again.userId)
        assertEquals("gpt-restart", repository.getUserLlmConfig(again.userId)?.governorModel)
    }

    @Test
    fun `the session repository writes title, owner, last activity and reads creation time under their own names`() {
        startModule()
        val sessions = ServiceRegistry.sessionRepository()!!
        val id = "s-${UUID.randomUUID()}"
        // createdAt and lastActiveAt both start at 1000, so the later value of 5000 shows which
        // one changed.
        sessions.saveSession(SessionRecord(id, "owner-1", null, "chat", "user", createdAt = 1_000, lastActiveAt = 1_000))

        sessions.setSessionTitle(id, "renamed")
        sessions.bindSessionToUser(id, "owner-2")
        sessions.setSessionLastActiveAt(id, 5_000)

        val row = assertNotNull(sessions.findSessionById(id))
        assertEquals("renamed", row.title)
        // Setting the title must leave workflowState null.
        assertNull(row.workflowState)
        assertEquals("owner-2", row.userId)
        assertEquals(5_000, row.lastActiveAt)
        // The creation time stays 1000 after last activity moves to 5000, so the two are stored
        // separately.
        assertEquals(1_000, sessions.getSessionCreatedAt(id))
        sessions.deleteSession(id)
    }

    @Test
    fun `the governor answers a session without its own LLM on the system LLM`() = LlmStub().use { stub ->
        startModule()
        val store = ServiceRegistry.platformStore!!
        val before = store.getSystemLlmConfig()
        try {
            // A system config with applyToAll points OPENAI at the stub with an encrypted key, so
            // a session without its own LLM uses it.
            store.upsertSystemLlmConfig(SystemLlmConfig("OPENAI", "${stub.baseUrl}/v1", AesEncryption.encrypt("sk-test"),
                "gpt-5.4-mini", null, applyToAll = true))
            val governor = ServiceRegistry.governor()
            val session = governor.startSession()
            // The stub's "Reply to:" prefix shows the request went to the system LLM.
            assertEquals("Reply to: Hello there", runBlocking { governor.chat(session.sessionId, "Hello there") }.message)
        } finally {
            // Puts back the previous system config, or a default one if there was none, even when
            // the chat fails.
            before?.let { store.upsertSystemLlmConfig(it) } ?: store.upsertSystemLlmConfig(SystemLlmConfig())
        }
    }
}
