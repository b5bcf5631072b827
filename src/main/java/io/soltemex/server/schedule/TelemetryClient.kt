/*
 * Sends usage data as JSON to a collector URL taken from SOLTEMEX_TELEMETRY_SERVER, or to a
 * default. start launches three endless coroutines on one IO scope. The first is a heartbeat that
 * posts system and build details at once and then every six hours. The second drains up to 100
 * queued events every 30 seconds, and the third queues a "period_metrics" event every 60 seconds.
 * trackEvent turns each event into a finished JSON string in a shared concurrent queue, and
 * flushEvents wraps a batch with the per-process instanceId. Failures are printed and never
 * rethrown.
 */
package io.soltemex.server.schedule

import io.soltemex.BuildInfo
import io.soltemex.server.config.Edition
import java.awt.Toolkit
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Telemetry Client — client side
 *
 * Fire-and-forget: heartbeat failure never impacts server behavior.
 */
object TelemetryClient {

    /**
     * Read once when the object is initialised. "/heartbeat" and "/events" are appended straight
     * onto this value.
     */
    private val TELEMETRY_SERVER = System.getenv("SOLTEMEX_TELEMETRY_SERVER")
        ?: "https://collector.example/api/v1/telemetry"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /** Event queue — collects events, batch-uploads every 30s */
    private val eventQueue = ConcurrentLinkedQueue<String>()
    private const val MAX_BATCH_SIZE = 100

    /** Instance ID — resolved lazily once per process */
    private val instanceId: String by lazy { UUID.randomUUID().toString() }

    /**
     * A second call to start returns early, so the three loops are not launched twice.
     */
    private var started = false

    /**
     * Start telemetry:
     * - heartbeat every 6 hours (detailed system info)
     * - event flush every 30 seconds (batch upload)
     * - periodic metrics event every 60 seconds
     */
    fun start() {
        if (started) return
        started = true

        // Heartbeat — immediate on startup, then every 6 hours
        scope.launch {
            while (true) {
                sendHeartbeat()
                // The delay equals 21,600,000 ms. It comes after the send, which is why the first
                // heartbeat goes out right away.
                delay(6 * 60 * 60 * 1000L) // 6 hours
            }
        }

        // Event flush — every 30 seconds
        scope.launch {
            while (true) {
                // The delay comes first, so the first flush runs 30 seconds after start.
                delay(30 * 1000L) // 30 seconds
                flushEvents()
            }
        }

        // Periodic metrics — every 60 seconds
        scope.launch {
            while (true) {
                delay(60 * 1000L) // 60 seconds
                trackEvent("period_metrics")
            }
        }

        println("[TELEMETRY] Started (server=$TELEMETRY_SERVER)")
    }

    /**
     * Queue an event for the next batch upload.
     * Thread-safe (ConcurrentLinkedQueue). Never blocks.
     */
    fun trackEvent(type: String, data: Map<String, Any?>? = null) {
        // Numbers and Booleans are written bare and null is written as null. Anything else is
        // quoted through toString, so mapOf("n" to 3, "ok" to true, "s" to "a\"b") becomes
        // ,"data":{"n":3,"ok":true,"s":"a\"b"}, and nested maps or lists end up as strings.
        val dataJson = if (data != null) {
            val entries = data.entries.joinToString(",") { (k, v) ->
                when (v) {
                    null -> "\"${escapeJson(k)}\":null"
                    is Number -> "\"${escapeJson(k)}\":$v"
                    is Boolean -> "\"${escapeJson(k)}\":$v"
                    else -> "\"${escapeJson(k)}\":\"${escapeJson(v.toString())}\""
                }
            }
            ""","data":{$entries}"""
        } else ""

        // Instant.toString gives an ISO-8601 UTC timestamp.
        val ts = Instant.now().toString()
        eventQueue.add("""{"type":"${escapeJson(type)}"$dataJson,"timestamp":"$ts"}""")
    }

    // =========================================================================
    // Heartbeat
    // =========================================================================

    private fun sendHeartbeat() {
        try {
            val os = System.getProperty("os.name", "unknown")
            val osVersion = System.getProperty("os.version", "")
            val arch = System.getProperty("os.arch", "")
            val locale = Locale.getDefault().toLanguageTag()
            val country = Locale.getDefault().country
            val edition = Edition.current().name.lowercase()
            val version = BuildInfo.FULL_VERSION

            // Screen resolution — GUI environments only
            val screenRes = try {
                // In a headless JVM, getting the toolkit or the screen size throws. screenRes is
                // then null and the field is left out of the heartbeat.
                val toolkit = Toolkit.getDefaultToolkit()
                val screen = toolkit.screenSize
                "${screen.width}x${screen.height}"
            } catch (e: Exception) { null }

            val json = buildString {
                append("{")
                append(""""instanceId":"${escapeJson(instanceId)}"""")
                append(""","edition":"${escapeJson(edition)}"""")
                append(""","appVersion":"${escapeJson(version)}"""")
                append(""","os":"${escapeJson(os)}"""")
                append(""","osVersion":"${escapeJson(osVersion)}"""")
                append(""","arch":"${escapeJson(arch)}"""")
                append(""","locale":"${escapeJson(locale)}"""")
                append(""","country":"${escapeJson(country)}"""")
                if (screenRes != null) {
                    // Not escaped, because the value holds only digits and an 'x'.
                    append(""","screenResolution":"$screenRes"""")
                }
                append("}")
            }

            val request = HttpRequest.newBuilder()
                .uri(URI.create("$TELEMETRY_SERVER/heartbeat"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build()

            // The response status is not checked, so a non-2xx reply passes without any log.
            httpClient.send(request, HttpResponse.BodyHandlers.ofString())

        } catch (e: Exception) {
            println("[TELEMETRY] Heartbeat failed: ${e.message}")
        }
    }

    // =========================================================================
    // Event Flush (batch)
    // =========================================================================

    private fun flushEvents() {
        val batch = mutableListOf<String>()
        // A flush takes at most 100 events. With 250 queued, this flush sends 100, and the other
        // 150 wait for the next two 30-second flushes.
        while (batch.size < MAX_BATCH_SIZE) {
            val event = eventQueue.poll() ?: break
            batch.add(event)
        }
        if (batch.isEmpty()) return

        try {
            // Each queued item is already a JSON object, so joining with commas inside brackets
            // gives the array without re-parsing.
            val eventsJson = batch.joinToString(",", "[", "]")
            val json = """{"instanceId":"${escapeJson(instanceId)}","events":$eventsJson}"""

            val request = HttpRequest.newBuilder()
                .uri(URI.create("$TELEMETRY_SERVER/events"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build()

            httpClient.send(request, HttpResponse.BodyHandlers.ofString())

        } catch (e: Exception) {
            // Events polled into this batch are not put back, so a failed flush loses them.
            println("[TELEMETRY] Event flush failed (${batch.size} events): ${e.message}")
        }
    }

    /**
     * Backslashes are replaced first. Otherwise the backslashes added for quotes and newlines
     * would be doubled again. For example, a"b becomes a\"b.
     */
    private fun escapeJson(s: String): String = s
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
}
