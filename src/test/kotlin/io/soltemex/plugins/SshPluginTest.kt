/*
 * Tests the SSH plug-in in two ways: against a live sshd, and through the command repair engine
 * alone. The executor tests send ExecutionStep.PluginStep values of the "ssh"/"execute" kind and
 * read exit_code, stdout and command from the Success JSON. In the sudo test both steps share one
 * ExecutionContext, so the first step must run before the second. The repair test builds
 * SshCommandRepairEngine from one shared SshCommandParser and needs no server.
 */
package io.soltemex.plugins

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.plugin.PluginConfig
import io.soltemex.plugins.ssh.SshCommandNormalizer
import io.soltemex.plugins.ssh.SshCommandParser
import io.soltemex.plugins.ssh.SshCommandRepairEngine
import io.soltemex.plugins.ssh.SshCommandSimulator
import io.soltemex.plugins.ssh.SshCommandValidator
import io.soltemex.plugins.ssh.SshExecutor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals

/**
 * The SSH plug-in against the machine's sshd. Host, user and password come from
 * SOLTEMEX_TEST_SSH_HOST / _USER / _PASSWORD (defaults: localhost and the account .ci/run creates).
 */
class SshPluginTest {
    /**
     * Returns the environment variable when it is set and not blank, so an empty variable falls
     * back to the default like an unset one.
     */
    private fun setting(name: String, default: String) = System.getenv(name)?.takeIf { it.isNotBlank() } ?: default

    @Test
    fun `ssh execute runs the command on the sshd and returns its output`() {
        val executor = SshExecutor(PluginConfig())
        val step = ExecutionStep.PluginStep(
            "ssh-1", "ssh", "execute",
            mapOf(
                "host" to setting("SOLTEMEX_TEST_SSH_HOST", "localhost"),
                "username" to setting("SOLTEMEX_TEST_SSH_USER", "soltemex-ssh"),
                "password" to setting("SOLTEMEX_TEST_SSH_PASSWORD", "soltemex-ssh"),
                "command" to "echo \"\$((6 * 7)) from \$(whoami)\"",
            )
        )
        val result = runBlocking { executor.execute(step, ExecutionContext(planId = "test", sessionId = "test", callerId = "test")) }
        val json = assertIs<ExecutionResult.Success>(result, "expected success, got $result").output.json
        assertEquals("0", json.getValue("exit_code").jsonPrimitive.content)
        // trim drops the newline that echo appends.
        assertEquals("42 from ${setting("SOLTEMEX_TEST_SSH_USER", "soltemex-ssh")}", json.getValue("stdout").jsonPrimitive.content.trim())
    }

    @Test
    fun `a sudo bash -c script with a backtick or backslash is not re-quoted into double quotes`() {
        val parser = SshCommandParser()
        val engine = SshCommandRepairEngine(parser, SshCommandNormalizer(parser), SshCommandValidator(parser), SshCommandSimulator())
        // Both scripts use the '\'' idiom inside a single-quoted bash -c argument. Inside double
        // quotes a backtick would start command substitution and a backslash would escape the next
        // character, so re-quoting either one would change what runs.
        for (command in listOf("sudo bash -c 'echo '\\''the `date` command'\\'''", "sudo bash -c 'echo '\\''C:\\\\temp'\\'''")) {
            val result = engine.repair(command, SshCommandRepairEngine.ErrorClass.UNEXPECTED_TOKEN)
            // The repaired command is the failure message, so a failing case shows what the engine
            // produced.
            assertNotEquals(SshCommandRepairEngine.RepairStrategy.QUOTE_NORMALIZATION, result.strategy, result.repairedCommand)
        }
    }

    @Test
    fun `ssh execute hands sudo the password as given`() {
        val executor = SshExecutor(PluginConfig())
        val context = ExecutionContext(planId = "test", sessionId = "test", callerId = "test")
        fun step(password: String, command: String) = ExecutionStep.PluginStep(
            "ssh-2", "ssh", "execute",
            mapOf(
                "host" to setting("SOLTEMEX_TEST_SSH_HOST", "localhost"),
                "username" to setting("SOLTEMEX_TEST_SSH_USER", "soltemex-ssh"),
                "password" to password,
                "command" to command,
            )
        )
        // The first step logs in; the second reuses that session, so its password only feeds sudo.
        runBlocking { executor.execute(step(setting("SOLTEMEX_TEST_SSH_PASSWORD", "soltemex-ssh"), "true"), context) }
        val sudoPassword = "Pa\$word;42"
        // This passes only if SUDO_ASKPASS names a program that prints this step's password
        // unchanged. If that program fails, sudo -A asks it again. The dollar and semicolon in the
        // password would be altered if a shell expanded it.
        val result = runBlocking { executor.execute(step(sudoPassword, "\"\$SUDO_ASKPASS\" || sudo -A true"), context) }
        val json = assertIs<ExecutionResult.Success>(result, "expected success, got $result").output.json
        assertEquals(sudoPassword, json.getValue("stdout").jsonPrimitive.content.trim())
        // The password may reach sudo, but it must not appear in the command echoed back in the
        // result.
        assertFalse(sudoPassword in json.getValue("command").jsonPrimitive.content, "the returned command holds the password")
    }
}
