/*
 * Keeps an endpoint only when the text "/auth/" appears nowhere in it.
 */
package io.soltemex.governor

internal object AuthEndpointFilter : (String) -> Boolean {
    override fun invoke(endpoint: String): Boolean = "/auth/" !in endpoint
}
