/*
 * Limits connecting to 30 seconds and each whole request, response included, to 60 seconds.
 */
package io.soltemex.mcp

import io.ktor.client.plugins.HttpTimeout

object ConfigureTimeouts : (HttpTimeout.HttpTimeoutCapabilityConfiguration) -> Unit {
    override fun invoke(timeout: HttpTimeout.HttpTimeoutCapabilityConfiguration) {
        timeout.connectTimeoutMillis = 30_000
        timeout.requestTimeoutMillis = 60_000
    }
}
