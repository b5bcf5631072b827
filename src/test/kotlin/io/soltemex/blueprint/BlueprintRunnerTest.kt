/*
 * Runs small two-step blueprints through the shared BlueprintRunner held by ServiceRegistry and
 * checks the result's counts and per-step outputs. Each step is a COMMAND whose command string is
 * run by the registry's executors, so the tests rely on a shell that understands echo and exit.
 */
package io.soltemex.blueprint

import io.soltemex.execution.StepType
import io.soltemex.server.registry.ServiceRegistry
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Blueprints run through the registry's BlueprintRunner on the registry's executors. */
class BlueprintRunnerTest {

    /**
     * Wraps the given steps, in order, into a blueprint with a fixed id and spec snapshot, so only
     * the steps vary between tests.
     */
    private fun blueprint(vararg steps: BlueprintStep) = Blueprint(
        id = "bp-test",
        specSnapshot = SpecSnapshot(specId = "spec", snapshotAt = "2026-01-01T00:00:00Z", governorId = "test"),
        steps = steps.toList()
    )

    @Test
    fun `command steps run in order and their outputs are kept`() = runBlocking {
        val result = ServiceRegistry.blueprintRunner.execute(
            blueprint(
                BlueprintStep("first", StepType.COMMAND, mapOf("command" to "echo one")),
                BlueprintStep("second", StepType.COMMAND, mapOf("command" to "echo two"))
            )
        )
        assertTrue(result.isSuccess)
        assertEquals(2, result.successCount)
        assertEquals(0, result.failureCount)
        // Output is looked up by step name, and trim drops the newline that echo appends.
        assertEquals("two", result.getStepOutput("second")?.stdout?.trim())
    }

    @Test
    fun `a failing step stops the blueprint and is counted as a failure`() = runBlocking {
        val result = ServiceRegistry.blueprintRunner.execute(
            blueprint(
                BlueprintStep("bad", StepType.COMMAND, mapOf("command" to "exit 7")),
                BlueprintStep("never", StepType.COMMAND, mapOf("command" to "echo never"))
            )
        )
        // Exit status 7 makes the first step fail, so the second never runs: it adds to neither
        // count and has no output.
        assertFalse(result.isSuccess)
        assertEquals(0, result.successCount)
        assertEquals(1, result.failureCount)
        assertEquals(null, result.getStepOutput("never"))
    }
}
