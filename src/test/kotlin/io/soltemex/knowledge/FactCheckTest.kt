package io.soltemex.knowledge

import io.soltemex.execution.LlmStub
import io.soltemex.dacs.TieredFactVerifier
import io.soltemex.dacs.VerifiableClaim
import io.soltemex.execution.impl.OllamaProvider
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** Fact checks of generated claims, tiered by the claim's risk, through the LLM stand-in. */
class FactCheckTest {

    private val stub = LlmStub()
    private val verifier = TieredFactVerifier(OllamaProvider(baseUrl = stub.baseUrl), "llama3")

    @AfterTest
    fun close() = stub.close()

    @Test
    fun `a sourced statistic is checked by one LLM persona`() = runBlocking {
        val verdict = verifier.verify(VerifiableClaim("c1", "Exports grew 15% in 2024", "STATISTIC", listOf("trade office")),
            "The trade office reports exports grew 15% in 2024.")
        val opinion = verdict.opinions.single()
        assertEquals("FACT_CHECKER", opinion.persona)
        assertFalse(opinion.summary.startsWith("Evaluation failed"), opinion.summary)
    }

    @Test
    fun `quotes pass, dates are matched against the sources without an LLM`() = runBlocking {
        val sources = "The bridge opened in March 2019 after four years of work."
        assertEquals("VERIFIED", verifier.verify(VerifiableClaim("q", "\"We are proud\"", "QUOTE"), sources).status)
        assertEquals("VERIFIED", verifier.verify(VerifiableClaim("d1", "opened in March 2019", "DATE"), sources).status)
        assertEquals("UNCERTAIN", verifier.verify(VerifiableClaim("d2", "closed in July 1987", "DATE"), sources).status)
    }
}
