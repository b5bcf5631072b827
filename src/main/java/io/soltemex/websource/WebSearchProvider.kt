package io.soltemex.websource

/**
 * Single search source adapter for the multi-mode search pipeline.
 */
interface WebSearchProvider {

    /** Unique provider name */
    val name: String

    /** Which search mode this provider participates in */
    val mode: SearchMode

    /** Sort order within mode */
    val rank: Int get() = 50

    /** Whether the provider is currently enabled */
    val isEnabled: Boolean

    /** Whether the provider is ready to search */
    val isReady: Boolean get() = true

    /**
     * Execute a search against this provider.
     *
     * @param query Search query text
     * @param maxResults Maximum number of results to return
     * @return [WebSourceResult] with items
     */
    suspend fun search(query: String, maxResults: Int = 10): WebSourceResult
}
