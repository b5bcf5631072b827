package io.soltemex.websource

/**
 * Search source that routes queries through the hosted search relay hook.
 * Enabled only when [SearchHooks.searchHook] is set and
 * [SearchHooks.enabledCheck] returns true.
 */
class WebSearchProvider2 : WebSearchProvider {

    override val name = "soltemex-search"
    override val mode = SearchMode.S0F
    override val rank = 99

    /**
     * Both conditions are required; a set hook still stays disabled until enabledCheck() agrees.
     */
    override val isEnabled: Boolean
        get() = SearchHooks.searchHook != null && SearchHooks.enabledCheck()

    /**
     * Neutral search: region and language go to the relay as null.
     */
    override suspend fun search(query: String, limit: Int): WebSourceResult2 {
        val hook = SearchHooks.searchHook
            ?: return WebSourceResult2(false, name, error = "relay not set")
        // Any exception becomes a failed result rather than propagating; its error may be null
        // when the exception has no message.
        return try {
            hook.invoke(query, limit, null, null) ?: WebSourceResult2(false, name, error = "no result")
        } catch (e: Exception) {
            WebSourceResult2(false, name, error = e.message)
        }
    }

    /**
     * Locale-steered search: [region] and [language] are passed through to the
     * relay so results lean toward the user's locale. The neutral [search] stays
     * valid as-is.
     */
    suspend fun searchLocalized(
        query: String,
        limit: Int,
        region: String,
        language: String
    ): WebSourceResult2 {
        // The hook is read once into a local, so the call uses the same hook that the null check
        // saw.
        val hook = SearchHooks.searchHook
            ?: return WebSourceResult2(false, name, error = "relay not set")
        return try {
            hook.invoke(query, limit, region, language) ?: WebSourceResult2(false, name, error = "no result")
        } catch (e: Exception) {
            WebSourceResult2(false, name, error = e.message)
        }
    }
}
