/*
 * Runs a background loop that, every pollIntervalSeconds, loads the bridge config from
 * configStore, sends a GET to that URL's "/v1/health" path and writes the result back as the
 * active flag. start launches the loop and keeps its Job, and stop cancels that Job. A failed poll
 * is logged and the loop carries on after the delay, so only cancellation ends it.
 */
package io.soltemex.server.schedule

import io.soltemex.platform.crypto.CryptoKey
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background health checker that probes the bridge URL periodically.
 *
 * When the probe result differs from the stored active flag, the flag is
 * updated to the probe result and the change is logged.
 */
class BridgeHealthChecker(
    private val configStore: CryptoKey,
    private val pollIntervalSeconds: Long = 30
) {
    private var job: Job? = null
    /**
     * SupervisorJob keeps a failing child from cancelling the scope, and the IO dispatcher carries
     * the blocking HttpClient.send call.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(3))
        .build()

    fun start() {
        job = scope.launch {
            println("[BRIDGE-HEALTH] Started (poll interval: ${pollIntervalSeconds}s)")
            while (isActive) {
                try {
                    checkBridge()
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation from stop() ends the coroutine instead of
                    // being logged as a poll error.
                    throw e
                } catch (e: Exception) {
                    println("[BRIDGE-HEALTH] Poll error: ${e.message}")
                }
                // The interval is in seconds, so the default of 30 becomes a 30000 ms delay.
                delay(pollIntervalSeconds * 1000)
            }
        }
    }

    fun stop() {
        job?.cancel()
        println("[BRIDGE-HEALTH] Stopped")
    }

    private fun checkBridge() {
        // With no config this poll does nothing, and the loop still waits and tries again.
        val config = configStore.loadBridgeConfig() ?: return

        val alive = probeHealth(config.url)

        // A probe of false with a stored true, or true with a stored false, flips the flag and
        // logs it. A probe of true matching a stored true still rewrites true, and false matching
        // false does nothing.
        if (alive != config.active) {
            // State changed — update and log
            configStore.updateBridgeActive(alive)
            val icon = if (alive) "\u2705" else "\u274c"
            println("[BRIDGE-HEALTH] $icon url=${config.url} active=$alive")
        } else if (alive) {
            // Same state, no log spam — but mark active again
            configStore.updateBridgeActive(true)
        }
    }

    private fun probeHealth(url: String): Boolean {
        return try {
            val healthUrl = url.trimEnd('/') + "/v1/health"
            val request = HttpRequest.newBuilder()
                .uri(URI.create(healthUrl))
                .timeout(Duration.ofSeconds(3))
                .GET()
                .build()
            val response = httpClient.send(request, HttpResponse.BodyHandlers.discarding())
            response.statusCode() in 200..299
        } catch (e: Exception) {
            // A malformed URL, a timeout or an I/O error all count as not alive.
            false
        }
    }
}
