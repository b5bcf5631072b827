/*
 * Builds a PluginRegistry directly, without a server, and checks that it loaded the messaging and
 * SSH plug-ins with their declared actions, and that an executor taken from it answers an unknown
 * action with an UNKNOWN_ACTION Failure.
 */
package io.soltemex.plugins

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.plugin.PluginRegistry
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class PluginRegistryTest {
    private val registry = PluginRegistry()

    @Test
    fun `the registry loads the plug-ins of the tree with their actions`() {
        val ids = registry.all().map { it.plugin.pluginId }.toSet()
        // containsAll rather than equality, so extra loaded plug-ins do not break the check; the
        // message lists what was loaded.
        assertTrue(ids.containsAll(setOf("slack", "teams", "discord", "telegram", "kakaowork", "lineworks", "ssh")), "loaded: $ids")
        assertTrue(registry.get("slack")!!.actions.any { it.name == "read_messages" })
    }

    @Test
    fun `an unknown action through the registry gets the executor's error`() {
        val discord = registry.get("discord")!!
        // A botToken is supplied so the step fails on the action name rather than on a missing
        // token.
        val step = ExecutionStep.PluginStep("s1", "discord", "launch_rocket", mapOf("botToken" to "abc"))
        val result = runBlocking { discord.executor.execute(step, ExecutionContext(planId = "t", sessionId = "t", callerId = "t")) }
        assertEquals("UNKNOWN_ACTION", assertIs<ExecutionResult.Failure>(result).error.code)
    }
}
