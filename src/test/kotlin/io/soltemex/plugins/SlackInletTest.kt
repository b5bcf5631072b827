/*
 * Starts the messaging stub, points the Slack plug-in at it by a system property, and calls the
 * stub's Slack API directly to create a channel and learn the bot's user id. An inlet listener
 * built from an InletConfig that listens on that channel puts each event it hands on into a
 * blocking queue, which the test waits on. The listener is started and given time for its first
 * poll before another user's mention is posted. The event must carry the text without the mention,
 * the sender's display name and the channel to reply to, and the listener is stopped in finally.
 */
package io.soltemex.plugins

import io.soltemex.inlet.InboundEvent
import io.soltemex.inlet.InletConfig
import io.soltemex.plugins.slack.SlackPlugin
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

/** The Slack inlet polls conversations.history on the messaging stand-in and hands on mentions. */
class SlackInletTest {

    /**
     * Posts JSON with a bearer token to one Slack API method and returns only the top-level
     * primitive fields as strings, dropping nested objects and arrays.
     */
    private fun post(base: String, token: String, method: String, body: String): Map<String, String> {
        val conn = URL("$base/$method").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
        val json = Json.parseToJsonElement(conn.inputStream.bufferedReader().readText()).jsonObject
        return json.filterValues { it is kotlinx.serialization.json.JsonPrimitive }.mapValues { it.value.jsonPrimitive.content }
    }

    @Test
    fun `a mention posted in a listened channel reaches the inlet's handler`() {
        StubServer("stubs/messaging/messaging_stub.py").use { stub ->
            val api = "${stub.baseUrl}/slack/api"
            System.setProperty("SOLTEMEX_PLUGIN_SLACK_API_URL", api)
            val channel = post(api, "xoxb-soltemex", "chat.postMessage", """{"channel":"#ops","text":"bot online"}""").getValue("channel")
            val botUserId = post(api, "xoxb-soltemex", "auth.test", "{}").getValue("user_id")

            val received = LinkedBlockingQueue<InboundEvent>()
            val config = InletConfig(
                inletId = 7, projectId = 1, channelType = "slack",
                channelConfigJson = """{"botToken":"xoxb-soltemex","listenChannels":["$channel"]}""",
            )
            val listener = SlackPlugin().createInletListener(config) { event, _ -> received.put(event) }
            runBlocking { listener.start() }
            try {
                Thread.sleep(1_000) // the first poll only marks where reading starts
                // Posted with another token so the message comes from a user other than the bot;
                // the <@id> prefix makes it a mention.
                post(api, "xoxp-mina", "chat.postMessage", """{"channel":"$channel","text":"<@$botUserId> how is the build?"}""")
                // poll waits up to 15 seconds and returns null on timeout, which assertNotNull
                // turns into a failure.
                val event = assertNotNull(received.poll(15, TimeUnit.SECONDS), "no inbound event")
                assertEquals("how is the build?", event.message)
                assertEquals("Mina", event.senderName)
                assertEquals(channel, event.replyTo.channelId)
            } finally {
                runBlocking { listener.stop() }
            }
        }
    }
}
