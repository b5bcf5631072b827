/*
 * Drives each LLM provider client against the Python LLM stub started by each test instance. It
 * covers plain completions for OpenAI-style and Anthropic endpoints, a streamed OpenAI tool call
 * and its result, a Gemini tool round trip, the codex and claude command-line providers through
 * stub binaries, and a cascade falling back from an unreachable endpoint. Tool round trips always
 * take two calls. The first returns a tool-use block; the second sends that block back in history,
 * beside a tool_result that refers to it by id alone.
 */
package io.soltemex.execution

import io.soltemex.execution.impl.AnthropicProvider
import io.soltemex.execution.impl.CascadeLlmProvider
import io.soltemex.execution.impl.ClaudeCodeProvider
import io.soltemex.execution.impl.CodexBridgeProvider
import io.soltemex.execution.impl.GeminiProvider
import io.soltemex.execution.impl.LlmMessage
import io.soltemex.execution.impl.LlmProviderException
import io.soltemex.execution.impl.LlmRequest
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.execution.impl.ToolDefinition
import java.io.File
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The providers speaking their APIs to the local LLM stand-in. */
class LlmProvidersTest {

    private val stub = LlmStub()

    /**
     * Stops the stub process after each test, so no server outlives its test.
     */
    @AfterTest
    fun stop() = stub.close()

    /**
     * Every request carries the same system prompt, which is why the token count and the codex
     * reply include its words.
     */
    private fun request(prompt: String, model: String = "", tools: List<ToolDefinition>? = null, messages: List<LlmMessage>? = null) =
        LlmRequest(LlmAction.COMPLETE, prompt, model, 200, systemPrompt = "You are terse.", tools = tools, messages = messages)

    /**
     * A JSON Schema object with one required string property, city.
     */
    private val weatherTool = ToolDefinition("get_weather", "Weather of a city", buildJsonObject {
        put("type", "object")
        putJsonObject("properties") { putJsonObject("city") { put("type", "string") } }
        putJsonArray("required") { add(JsonPrimitive("city")) }
    })

    @Test
    fun `OpenAI-compatible and Anthropic calls get the reply to their prompt`() = runBlocking {
        val openai = OpenAIProvider.fromEnv("gpt-5.4-nano", apiKey = "k", baseUrl = "${stub.baseUrl}/v1")
        val reply = openai.call(request("What is the capital of Peru?"))
        assertEquals("Reply to: What is the capital of Peru?", reply.content)
        // "You are terse." has 3 words and the question has 6, giving 9.
        assertEquals(9, reply.usage.promptTokens)  // words of the system and the user message

        val anthropic = AnthropicProvider.fromEnv("claude-sonnet-4-20250514", apiKey = "k", baseUrl = stub.baseUrl)
        assertEquals("Reply to: Name three rivers", anthropic.call(request("Name three rivers")).content)
    }

    @Test
    fun `a streamed tool call is put back together and its result answered`() = runBlocking {
        val openai = OpenAIProvider.fromEnv("gpt-4o", apiKey = "k", baseUrl = "${stub.baseUrl}/v1")
        val tokens = StringBuilder()
        val first = openai.callStreaming(request("please call get_weather for 'Seoul'", tools = listOf(weatherTool))) { tokens.append(it) }
        // The first turn ends in a tool call without text, so tokens stays empty. The last
        // assertion relies on this, because it compares tokens gathered over both calls with the
        // second reply alone.
        assertEquals("tool_calls", first.finishReason)
        val call = first.toolUseBlocks.single()
        assertEquals("get_weather", call.name)
        assertEquals("Seoul", (call.input["city"] as JsonPrimitive).content)

        // The assistant turn carries the block itself and the tool_result points at it through
        // call.id, so the provider must pair the two when it rebuilds the conversation.
        val history = listOf(
            LlmMessage("user", "please call get_weather for 'Seoul'"),
            LlmMessage("assistant", toolUseBlocks = first.toolUseBlocks),
            LlmMessage("tool_result", toolResultId = call.id, toolResultContent = "sunny, 21C"),
        )
        // The prompt is empty; the whole conversation comes from messages.
        val second = openai.callStreaming(request("", tools = listOf(weatherTool), messages = history)) { tokens.append(it) }
        assertEquals("Tool get_weather returned: sunny, 21C", second.content)
        assertEquals(second.content, tokens.toString())
    }

    @Test
    fun `Gemini tool calls carry the function name back as the result's name`() = runBlocking {
        val gemini = GeminiProvider.fromConfig("gemini-2.5-flash", 500, "k", "${stub.baseUrl}/v1beta")
        val first = gemini.call(request("use get_weather for \"Busan\"", tools = listOf(weatherTool)))
        val call = first.toolUseBlocks.single()
        // The tool_result gives only the call id, yet the reply names get_weather, so the provider
        // finds the name through the assistant block with that id.
        val second = gemini.call(request("", tools = listOf(weatherTool), messages = listOf(
            LlmMessage("user", "use get_weather for \"Busan\""),
            LlmMessage("assistant", toolUseBlocks = listOf(call)),
            LlmMessage("tool_result", toolResultId = call.id, toolResultContent = "rain"),
        )))
        assertEquals("Tool get_weather returned: rain", second.content)
    }

    @Test
    fun `the CLI providers run the codex app-server and claude print mode`() = runBlocking {
        // The stub binaries resolve against the working directory, so the test must run from the
        // project root.
        val codex = CodexBridgeProvider(defaultModel = "gpt-5.4", binaryPath = File("stubs/llm/bin/codex").absolutePath)
        val reply = codex.call(request("list the planets")).content
        // The codex reply begins with the system prompt and ends with the user prompt, so both
        // reach the CLI in one text. The claude reply below holds the user prompt alone.
        assertTrue(reply.startsWith("Reply to: You are terse.") && reply.endsWith("list the planets"), reply)
        val claude = ClaudeCodeProvider(binary = File("stubs/llm/bin/claude").absolutePath)
        assertEquals("Reply to: hello", claude.call(request("hello")).content)
    }

    @Test
    fun `a cascade falls back when the primary cannot be reached, and a lone provider fails`() = runBlocking {
        // Binds a free port and closes it at once, leaving a port where nothing listens.
        val closedPort = ServerSocket(0).use { it.localPort }
        val dead = OpenAIProvider.fromEnv("gpt-5.4-nano", apiKey = "k", baseUrl = "http://127.0.0.1:$closedPort/v1")
        val error = assertFailsWith<LlmProviderException> { dead.call(request("hi")) }
        assertEquals(ErrorCategory.EXTERNAL_SERVICE_ERROR, error.category)

        val fallback = AnthropicProvider.fromEnv("claude-haiku-4-5-20241022", apiKey = "k", baseUrl = stub.baseUrl)
        // The request names the dead primary's model, yet the answer reports the fallback's own
        // model.
        val answer = CascadeLlmProvider(dead, fallback).call(request("are you there?", model = "gpt-5.4-nano"))
        assertTrue(answer.content.endsWith("are you there?"))
        assertEquals("claude-haiku-4-5-20241022", answer.usage.model)
    }
}
