/*
 * Polls a bridge's health endpoint on a background coroutine and records the result as the
 * bridge's active flag in the meta store. start launches a loop on an IO scope that waits one
 * interval, reads the bridge config, pings it and writes the state. stop cancels that loop.
 */
package io.soltemex.server.schedule

import io.soltemex.platform.crypto.JdbcMetaStore
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class BridgeHealthService(
    private val metaStore: JdbcMetaStore,
    private val pollIntervalSeconds: Long = 30L,
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(3))
        .build()
    private var job: Job? = null

    fun start() {
        job = scope.launch {
            while (isActive) {
                // The first ping comes one full interval after start, 30 seconds by default.
                delay(pollIntervalSeconds * 1000L)
                if (!isActive) break
                try {
                    pingAndUpdate()
                } catch (e: Exception) {
                    println("[BRIDGE-HEALTH] Ping error: ${e.message}")
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        println("[BRIDGE-HEALTH] Stopped")
    }

    private fun pingAndUpdate() {
        // With no bridge config stored, nothing is pinged or written.
        val cfg = metaStore.getBridgeConfig() ?: return
        val alive = ping(cfg.url)
        if (alive != cfg.active) {
            metaStore.updateBridgeActiveState(alive)
            println("[BRIDGE-HEALTH] ${if (alive) "✅" else "❌"} url=${cfg.url} active=$alive")
        } else if (alive) {
            metaStore.updateBridgeActiveState(true)
        }
    }

    private fun ping(url: String): Boolean {
        return try {
            val healthUrl = "${url.trimEnd('/')}/v1/health"
            val req = HttpRequest.newBuilder()
                .uri(URI.create(healthUrl))
                .timeout(Duration.ofSeconds(3))
                .GET()
                .build()
            val res = httpClient.send(req, HttpResponse.BodyHandlers.discarding())
            // Any 2xx status counts as alive, and any thrown exception, including a timeout, gives
            // false.
            res.statusCode() in 200..299
        } catch (e: Exception) {
            false
        }
    }
}
