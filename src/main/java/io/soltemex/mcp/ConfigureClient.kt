/*
 * Sets up the CIO HTTP client so that non-2xx responses come back normally instead of throwing. It
 * also installs the timeout plugin using ConfigureTimeouts.
 */
package io.soltemex.mcp

import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.cio.CIOEngineConfig
import io.ktor.client.plugins.HttpTimeout

object ConfigureClient : (HttpClientConfig<CIOEngineConfig>) -> Unit {
    override fun invoke(config: HttpClientConfig<CIOEngineConfig>) {
        config.expectSuccess = false
        config.install(HttpTimeout, ConfigureTimeouts)
    }
}
