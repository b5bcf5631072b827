/*
 * Runs the Slack and Telegram executors directly against one messaging stub shared by every test
 * of the class. Each test builds an executor whose PluginConfig points at the stub, runs
 * PluginSteps through it, and reads either the JSON of a Success or the error code of a Failure.
 * The PER_CLASS lifecycle lets the stub be an instance field that starts once and is stopped by a
 * non-static @AfterAll. The Slack tests check a send-then-read round trip and the mapping of API
 * errors, and the Telegram test uses a second bot token to read what the first sent.
 */
package io.soltemex.plugins

import io.soltemex.execution.ExecutionContext
import io.soltemex.execution.ExecutionResult
import io.soltemex.execution.ExecutionStep
import io.soltemex.plugin.PluginConfig
import io.soltemex.plugins.slack.SlackExecutor
import io.soltemex.plugins.telegram.TelegramExecutor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** Slack and Telegram executors against the messaging stand-in (stubs/messaging). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MessagingPluginsTest {
    /**
     * Starts with the class instance, so the stub's port is known before any test builds an
     * executor.
     */
    private val stub = StubServer("stubs/messaging/messaging_stub.py")

    @AfterAll
    fun stop() = stub.close()

    private val context = ExecutionContext(planId = "test", sessionId = "test", callerId = "test")

    /**
     * execute is a suspend function, hence runBlocking; the step id is "s-" plus the action, e.g.
     * s-send_message.
     */
    private fun run(executor: io.soltemex.execution.Executor, pluginId: String, action: String, vararg params: Pair<String, String>) =
        runBlocking { executor.execute(ExecutionStep.PluginStep("s-$action", pluginId, action, mapOf(*params)), context) }

    /**
     * Fails the test with the whole result in the message unless it is a Success, then exposes the
     * output's JSON map.
     */
    private fun ExecutionResult.json(): Map<String, kotlinx.serialization.json.JsonElement> =
        assertIs<ExecutionResult.Success>(this, "expected success, got $this").output.json

    @Test
    fun `slack send_message then read_messages returns the message sent`() {
        val slack = SlackExecutor(PluginConfig(mapOf("BOT_TOKEN" to "xoxb-soltemex", "API_URL" to "${stub.baseUrl}/slack/api")))
        val sent = run(slack, "slack", "send_message", "channel" to "#deploys", "text" to "build 42 is green").json()
        // read_messages is given the channel value the stub returned for the send, which need not
        // equal the #deploys name passed in.
        val channel = sent.getValue("channel").jsonPrimitive.content

        val read = run(slack, "slack", "read_messages", "channel" to channel).json()
        val texts = (read.getValue("messages") as JsonArray).map { it.jsonObject.getValue("text").jsonPrimitive.content }
        assertEquals(listOf("build 42 is green"), texts)
        // Matching ts values show the read returned the very message sent, not just one with the
        // same text.
        assertEquals(sent.getValue("ts"), (read.getValue("messages") as JsonArray)[0].jsonObject.getValue("ts"))
    }

    @Test
    fun `telegram sendMessage reaches the other member of the chat`() {
        // Telegram's API URL is given by a system property rather than the PluginConfig, and it is
        // set before the executor is built.
        System.setProperty("SOLTEMEX_PLUGIN_TELEGRAM_API_URL", "${stub.baseUrl}/telegram")
        // The configured token is the sender's; steps that pass botToken act as the receiving bot
        // instead.
        val telegram = TelegramExecutor(PluginConfig(mapOf("SOLTEMEX_PLUGIN_TELEGRAM_BOT_TOKEN" to "111:sender")))
        // The receiving bot joins chat 77 by writing to it first.
        run(telegram, "telegram", "send_message", "chat_id" to "77", "text" to "hello", "botToken" to "222:receiver")

        val sent = run(telegram, "telegram", "send_message", "chat_id" to "77", "text" to "deploy finished").json()
        assertEquals("deploy finished", (sent.getValue("raw") as JsonObject)["result"]!!.jsonObject.getValue("text").jsonPrimitive.content)

        // Read as the receiver, the updates must list only the sender's later message, not the
        // receiver's own first one.
        val updates = run(telegram, "telegram", "get_updates", "botToken" to "222:receiver").json()
        val texts = (updates.getValue("updates") as JsonArray).map { it.jsonObject.getValue("message").jsonObject.getValue("text").jsonPrimitive.content }
        assertEquals(listOf("deploy finished"), texts)
    }

    @Test
    fun `an action the plug-in does not have is a contract violation`() {
        val slack = SlackExecutor(PluginConfig(mapOf("BOT_TOKEN" to "xoxb-soltemex", "API_URL" to "${stub.baseUrl}/slack/api")))
        // post_poem is not a Slack action; the executor answers with a Failure instead of
        // throwing.
        val result = assertIs<ExecutionResult.Failure>(run(slack, "slack", "post_poem", "channel" to "#x"))
        assertEquals("UNKNOWN_ACTION", result.error.code)
    }

    @Test
    fun `slack errors from the API come back as failures`() {
        val slack = SlackExecutor(PluginConfig(mapOf("BOT_TOKEN" to "xoxb-soltemex", "API_URL" to "${stub.baseUrl}/slack/api")))
        // A channel id the stub does not know yields SLACK_API_ERROR, and its message carries
        // Slack's error string.
        val result = assertIs<ExecutionResult.Failure>(run(slack, "slack", "read_messages", "channel" to "C9NOSUCH"))
        assertEquals("SLACK_API_ERROR", result.error.code)
        assertTrue("channel_not_found" in result.error.message)
        // search needs the user token, which is not configured
        val search = assertIs<ExecutionResult.Failure>(run(slack, "slack", "search", "query" to "x"))
        assertEquals("MISSING_USER_TOKEN", search.error.code)
    }
}
