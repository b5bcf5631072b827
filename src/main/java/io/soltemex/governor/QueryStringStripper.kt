package io.soltemex.governor

/**
 * Drops everything from the first "?" onward; an endpoint without "?" comes back unchanged.
 */
internal object QueryStringStripper : (String) -> String {
    override fun invoke(endpoint: String): String = endpoint.split("?").first()
}
