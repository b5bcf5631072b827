package io.soltemex.hlw

import com.sun.net.httpserver.HttpServer
import io.soltemex.execution.LlmStub
import io.soltemex.execution.impl.OpenAIProvider
import io.soltemex.hlw.model.HlwNode
import io.soltemex.hlw.parser.HlwParser
import io.soltemex.hlw.runner.ExecutionStatus
import io.soltemex.hlw.runner.HlwRunner
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

/** The workflow model's round trip and the runner's error policy and control flow. */
class HlwRunnerTest {

    @Test
    fun `a saved workflow re-parses to the same node types`() {
        val json = """
            {"id":"all","name":"all kinds","nodes":[
              {"id":"o","type":"observation","description":"look"},
              {"id":"t","type":"map","description":"shape","hint":"no-such-hint"},
              {"id":"d","type":"if","description":"pick","branches":{"x":"end"}},
              {"id":"a","type":"action","description":"do"},
              {"id":"r","type":"loop","description":"each","over":"list","as":"item","body":[{"id":"b","type":"act","description":"inner"}]},
              {"id":"s","type":"workflow","description":"call","workflowRef":"other"},
              {"id":"i","type":"form","description":"ask","fields":[{"name":"q","label":"Q","type":"text"}]}
            ]}
        """.trimIndent()
        val first = HlwParser.parse(json)
        val again = HlwParser.parse(HlwParser.toJson(first))
        assertEquals(first.nodes.map { it::class }, again.nodes.map { it::class })
        assertEquals(listOf("OBSERVE", "TRANSFORM", "DECIDE", "ACT", "REPEAT", "SUBWORKFLOW", "INPUT"), again.nodes.map { it.type.name })
        assertEquals("item", (again.nodes[4] as HlwNode.Repeat).asVar)
        assertEquals(HlwNode.Act::class, (again.nodes[4] as HlwNode.Repeat).body.single()::class)
    }

    /** A service that fails the first [failures] calls with 500 and then answers `{"ok":true}`. */
    private fun flakyServer(failures: Int, calls: AtomicInteger): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val n = calls.incrementAndGet()
                val (code, body) = if (n <= failures) 500 to "down" else 200 to """{"ok":true}"""
                ex.sendResponseHeaders(code, body.length.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }

    private fun callWorkflow(port: Int, onError: String) = HlwParser.parse(
        """
        {"id":"flaky","name":"flaky","nodes":[
          {"id":"call","type":"act","description":"call the service","output":"reply","onError":"$onError",
           "step":{"type":"API_CALL","params":{"method":"GET","url":"http://127.0.0.1:$port/x"}}},
          {"id":"after","type":"transform","description":"runs after the call","value":"done","output":"after"}
        ]}
        """.trimIndent()
    )

    @Test
    fun `a failing node is retried as its onError says`() = runBlocking {
        val calls = AtomicInteger()
        val server = flakyServer(failures = 2, calls = calls)
        try {
            val result = HlwRunner().run(callWorkflow(server.address.port, "retry:2"))
            assertEquals(ExecutionStatus.COMPLETED, result.status, result.error)
            val call = result.nodeRecords.first { it.nodeId == "call" }
            assertEquals(2, call.retryCount)
            assertEquals(3, calls.get())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `retries used up, the node is skipped or the run fails as its onError says`() = runBlocking {
        val calls = AtomicInteger()
        val server = flakyServer(failures = Int.MAX_VALUE, calls = calls)
        try {
            val skipped = HlwRunner().run(callWorkflow(server.address.port, "retry:1 then skip"))
            assertEquals(ExecutionStatus.COMPLETED, skipped.status)
            assertEquals(mapOf("call" to "FAILED", "after" to "SUCCESS"), skipped.nodeRecords.associate { it.nodeId to it.status.name })
            assertEquals(2, calls.get())

            val failed = HlwRunner().run(callWorkflow(server.address.port, "abort"))
            assertEquals(ExecutionStatus.ABORTED, failed.status)
            assertEquals("FAILED", failed.nodeRecords.first { it.nodeId == "call" }.status.name)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `a Repeat runs its body per item and a Decide skips the branch not taken`() = runBlocking {
        val workflow = HlwParser.parse(
            """
            {"id":"flow","name":"flow","nodes":[
              {"id":"each","type":"repeat","description":"each item","over":"items","as":"item","output":"marked",
               "body":[{"id":"mark","type":"transform","description":"mark one","value":"{item}-done","output":"m"}]},
              {"id":"pick","type":"decide","description":"which way","input":"choice","branches":{"left":"goLeft","right":"goRight"},"convergeAt":"join"},
              {"id":"goLeft","type":"transform","description":"left side","value":"L","output":"side"},
              {"id":"goRight","type":"transform","description":"right side","value":"R","output":"side"},
              {"id":"join","type":"transform","description":"joined","input":"side","value":"{side}!","output":"joined"}
            ]}
            """.trimIndent()
        )
        val result = HlwRunner().run(
            workflow,
            mapOf("items" to JsonArray(listOf(JsonPrimitive("a"), JsonPrimitive("b"), JsonPrimitive("c"))), "choice" to JsonPrimitive("right"))
        )
        assertEquals(ExecutionStatus.COMPLETED, result.status, result.error)
        assertEquals(JsonArray(listOf("a-done", "b-done", "c-done").map { JsonPrimitive(it) }), result.context.variables["marked"])
        assertEquals(3, result.nodeRecords.first { it.nodeId == "each" }.iterationCount)
        assertEquals("right", result.nodeRecords.first { it.nodeId == "pick" }.selectedBranch)
        assertEquals(false, result.nodeRecords.any { it.nodeId == "goLeft" })
        assertEquals(JsonPrimitive("R!"), result.context.variables["joined"])
    }

    @Test
    fun `a reader waits for the earlier producer of its input when a later node writes it again`() = runBlocking {
        val workflow = HlwParser.parse(
            """
            {"id":"rewrite","name":"rewrite","nodes":[
              {"id":"first","type":"transform","description":"first value","value":"a","output":"x"},
              {"id":"reader","type":"transform","description":"reads it","input":"x","value":"{x}!","output":"y"},
              {"id":"second","type":"transform","description":"second value","input":"y","value":"b","output":"x"}
            ]}
            """.trimIndent()
        )
        val result = HlwRunner().run(workflow)
        assertEquals(ExecutionStatus.COMPLETED, result.status, result.error)
        assertEquals(listOf(listOf(0), listOf(1), listOf(2)), result.executionLayers)
        assertEquals(JsonPrimitive("a!"), result.context.variables["y"])
    }

    @Test
    fun `a model reply with a closing brace before an opening one is kept as text`() = runBlocking {
        val workflow = HlwParser.parse(
            """
            {"id":"note","name":"note","nodes":[
              {"id":"write","type":"transform","description":"a note that closes } before it opens {","output":"note"}
            ]}
            """.trimIndent()
        )
        val result = LlmStub().use { stub ->
            HlwRunner(OpenAIProvider.fromEnv("gpt-5.4-nano", apiKey = "k", baseUrl = "${stub.baseUrl}/v1")).run(workflow)
        }
        assertEquals(ExecutionStatus.COMPLETED, result.status, result.error)
        val note = (result.context.variables["note"] as JsonPrimitive).content
        assertEquals(true, "closes } before it opens {" in note, note)
    }
}
