package io.soltemex.governor

import io.ktor.client.request.get
import io.ktor.server.testing.testApplication
import io.soltemex.execution.LlmStub
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.server.module
import io.soltemex.server.registry.ServiceRegistry
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** Turns of the governor the registry builds, answered by the LLM stand-in. */
class GovernorAnswerTest {

    private val stub = LlmStub()

    @AfterTest
    fun stop() = stub.close()

    @Test
    fun `the weekday the model wrote next to a date is set right in the answer`() = testApplication {
        application { module() }
        client.get("/")
        val governor = ServiceRegistry.governor()
        val session = governor.startSession()
        val provider = OpenAIProvider.fromEnv("gpt-4o", apiKey = "k", baseUrl = "${stub.baseUrl}/v1")

        // The stand-in repeats the message, weekdays and all; 2026-03-05 is a Thursday.
        val answer = governor.chat(session.sessionId, "2026년 3월 5일 월요일 회의, March 5, 2026 (Monday), 3月5日(月曜日)", provider = provider)

        assertEquals("Reply to: 2026년 3월 5일 목요일 회의, March 5, 2026 (Thursday), 3月5日(木曜日)", answer.message)
        assertEquals(answer.message, session.history.last().content)
    }
}
