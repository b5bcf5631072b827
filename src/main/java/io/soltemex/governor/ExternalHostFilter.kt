package io.soltemex.governor

// Skips loopback hosts and the 10.x / 192.168.x private ranges.
internal object ExternalHostFilter : (String) -> Boolean {
    /**
     * Loopback names match exactly, and the private ranges match by prefix.
     */
    override fun invoke(host: String): Boolean = host !in setOf("localhost", "127.0.0.1")
            && !host.startsWith("10.") && !host.startsWith("192.168.")
}
