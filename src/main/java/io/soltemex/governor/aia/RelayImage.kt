package io.soltemex.governor.aia

/**
 * Host-installed image fetcher for the relay; null when no fetcher is installed.
 */
object RelayImage {
    /** url -> (bytes, type string) or null; the host opts in by assigning */
    @Volatile var client: ((String) -> Pair<ByteArray, String>?)? = null
}
