/*
 * Starts the real server with Netty on a free loopback port, records a workflow as running in
 * WorkflowScheduler2's shared runningWorkflows map, and reads /system/recent-activity with a plain
 * JDK request and no token. The answer must be busy and list one schedule item whose label and
 * start time come from that entry. The finally removes the entry and stops the server, since the
 * map is shared across the JVM.
 */
package io.soltemex.system

import io.ktor.server.application.Application
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.soltemex.server.module
import io.soltemex.server.schedule.WorkflowScheduler2
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The desktop shell's busy check (/system/recent-activity), answered on loopback. */
class RecentActivityTest {

    @Test
    fun `a running scheduled workflow makes the server busy`() {
        // Binds port 0 to get a free port from the OS, then releases it for Netty to bind.
        val port = ServerSocket(0).use { it.localPort }
        val server = embeddedServer(Netty, port = port, host = "127.0.0.1", module = Application::module).start(wait = false)
        // The value pairs a label with a start time in epoch milliseconds, which the route echoes
        // back as since.
        WorkflowScheduler2.runningWorkflows["wf-recent-test"] = "Nightly digest" to 1_700_000_000_000L
        try {
            val response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:$port/api/v2/system/recent-activity")).build(),
                HttpResponse.BodyHandlers.ofString()
            )
            assertEquals(200, response.statusCode())
            val body = Json.parseToJsonElement(response.body()).jsonObject
            assertEquals(true, body["busy"]!!.jsonPrimitive.boolean)
            // single() fails on zero or on more than one schedule item.
            val item = body["items"]!!.jsonArray.map { it.jsonObject }.single { it["kind"]!!.jsonPrimitive.content == "schedule" }
            assertEquals("Nightly digest", item["label"]!!.jsonPrimitive.content)
            assertEquals("1700000000000", item["since"]!!.jsonPrimitive.content)
        } finally {
            WorkflowScheduler2.runningWorkflows.remove("wf-recent-test")
            // Waits up to 100 ms of grace and 1000 ms in all for the server to stop.
            server.stop(100, 1000)
        }
    }
}
