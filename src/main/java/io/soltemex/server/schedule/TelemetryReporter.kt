/*
 * Reports usage to a telemetry server in the background. start() launches three coroutines on one
 * shared IO scope: one sends a heartbeat after five seconds and then queues an app_launch event,
 * one sends a heartbeat every hour, and one posts queued events every minute. enqueueEvent can be
 * called from any thread; it serializes each event to a JSON string and puts it in a lock-free
 * queue, which flushEvents drains in batches. Both senders build JSON by hand with escapeJson and
 * POST it to a path under serverUrl, catching and printing any exception so no failure reaches a
 * caller.
 */
package io.soltemex.server.schedule

import io.soltemex.BuildInfo
import io.soltemex.server.config.Edition
import io.soltemex.server.registry.ServiceRegistry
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
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Telemetry Reporter — heartbeat + event batching 전송.
 *
 * - 앱 시작 5초 후 첫 heartbeat
 * - 1시간 간격 heartbeat
 * - 60초 간격 event flush
 * - Non-blocking fire-and-forget
 *
 * SOLTEMEX_TELEMETRY_SERVER env로 전환 가능
 */
object TelemetryReporter {

    /**
     * The environment variable overrides the built-in endpoint, and the paths /heartbeat and
     * /events are appended to whichever value is used.
     */
    private val serverUrl = System.getenv("SOLTEMEX_TELEMETRY_SERVER")
        ?: "https://telemetry.example/api/v1/telemetry"

    /**
     * SupervisorJob keeps a failure in one loop from cancelling the other loops, and the IO
     * dispatcher is used because HttpClient.send blocks its thread for up to the request timeout.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build()

    /**
     * Holds the serialized event objects between flushes, with no size limit.
     */
    private val eventQueue = ConcurrentLinkedQueue<String>()

    // Registry-provided instance id, or a random one if the registry is unavailable
    private val instanceId: String by lazy {
        // This is evaluated on the first heartbeat or flush and then stays fixed, so every request
        // in one process carries the same id.
        runCatching { ServiceRegistry.instanceStore().instanceId() }
            .getOrElse { UUID.randomUUID().toString() }
    }
    /**
     * Makes repeated calls to start() return early, so the loops are launched by the first call
     * alone.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true

        // Initial heartbeat (5초 후)
        scope.launch {
            delay(5_000)
            sendHeartbeat()
            enqueueEvent("app_launch", mapOf("version" to BuildInfo.FULL_VERSION))
        }

        // 1시간 간격 heartbeat
        scope.launch {
            // The hourly loop waits the same 5 s before its first hour-long delay, so heartbeats
            // go out at about 5 s, 1 h 5 s and 2 h 5 s after start, plus the time each send takes.
            delay(5_000)
            while (isActive) {
                delay(3_600_000)
                sendHeartbeat()
            }
        }

        // 60초 간격 event flush
        scope.launch {
            while (isActive) {
                delay(60_000)
                flushEvents()
            }
        }

        println("[TELEMETRY] Started (server=$serverUrl)")
    }

    /**
     * String values become quoted JSON strings, null becomes null, and any other value is written
     * unquoted via toString, e.g. mapOf("n" to 3, "s" to "a") gives "data":{"n":3,"s":"a"}. With
     * no map, the data key is left out.
     */
    fun enqueueEvent(type: String, data: Map<String, Any?>? = null) {
        val dataJson = if (data != null) {
            ",\"data\":{${data.entries.joinToString(",") { (k, v) ->
                val value = when (v) {
                    is String -> "\"${escapeJson(v)}\""
                    null -> "null"
                    else -> v.toString()
                }
                "\"${escapeJson(k)}\":$value"
            }}}"
        } else ""

        // An ISO-8601 UTC instant taken when the event is queued, not when it is sent.
        val timestamp = Instant.now().toString()
        eventQueue.add(
            "{\"type\":\"${escapeJson(type)}\"$dataJson,\"timestamp\":\"$timestamp\"}"
        )
    }

    private fun sendHeartbeat() {
        try {
            val osName = System.getProperty("os.name", "unknown")
            val osVersion = System.getProperty("os.version", "")
            val arch = System.getProperty("os.arch", "")
            val locale = Locale.getDefault().toLanguageTag()
            val country = Locale.getDefault().country
            val edition = Edition.current().name.lowercase()
            val appVersion = BuildInfo.FULL_VERSION

            // If the AWT toolkit throws, as it does in a headless JVM, the screen size is dropped
            // and the screenResolution field is left out.
            val screenRes = try {
                val dim = Toolkit.getDefaultToolkit().screenSize
                "${dim.width}x${dim.height}"
            } catch (e: Exception) { null }

            val json = buildString {
                append("{")
                append("\"instanceId\":\"${escapeJson(instanceId)}\"")
                append(",\"edition\":\"${escapeJson(edition)}\"")
                append(",\"appVersion\":\"${escapeJson(appVersion)}\"")
                append(",\"os\":\"${escapeJson(osName)}\"")
                append(",\"osVersion\":\"${escapeJson(osVersion)}\"")
                append(",\"arch\":\"${escapeJson(arch)}\"")
                append(",\"locale\":\"${escapeJson(locale)}\"")
                append(",\"country\":\"${escapeJson(country)}\"")
                if (screenRes != null) append(",\"screenResolution\":\"$screenRes\"")
                append("}")
            }

            val request = HttpRequest.newBuilder()
                .uri(URI.create("$serverUrl/heartbeat"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build()

            // The status and body of the response are ignored, and only exceptions are reported.
            httpClient.send(request, HttpResponse.BodyHandlers.ofString())

        } catch (e: Exception) {
            println("[TELEMETRY] Heartbeat failed: ${e.message}")
        }
    }

    private fun flushEvents() {
        val events = mutableListOf<String>()
        // Each request sends at most 100 events, so with 250 queued, three flushes a minute apart
        // send 100, 100 and then 50.
        while (events.size < 100) {
            val event = eventQueue.poll() ?: break
            events.add(event)
        }
        if (events.isEmpty()) return

        try {
            val eventsJson = events.joinToString(",", "[", "]")
            val json = """{"instanceId":"${escapeJson(instanceId)}","events":$eventsJson}"""

            val request = HttpRequest.newBuilder()
                .uri(URI.create("$serverUrl/events"))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build()

            httpClient.send(request, HttpResponse.BodyHandlers.ofString())

        } catch (e: Exception) {
            println("[TELEMETRY] Event flush failed (${events.size} events): ${e.message}")
        }
    }

    private fun escapeJson(s: String): String = s
        .replace("\\", "\\\\")
        .replace("\"", "\\\"")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
}
