package io.soltemex.websource

/**
 * SoltemexRelaySearchSource — wires the search relay client held in
 * [RelaySearch] in as a WebSource. Any failure of the client is reported
 * as an unsuccessful [WebSourceResult] rather than thrown.
 */
class SoltemexRelaySearchSource : WebSource {
    override val name = "soltemex-search"
    override val type = WebSourceType.S0F
    override val priority = 99

    override fun available(): Boolean = RelaySearch.client != null && RelaySearch.available()

    suspend fun searchRegion(query: String, limit: Int, country: String?, language: String?): WebSourceResult {
        // Read the client once so the null check and the call use the same instance.
        val c = RelaySearch.client
            ?: return WebSourceResult(false, name, error = "relay not set")
        return try {
            c.invoke(query, limit, country, language)
        } catch (e: Exception) {
            // e.message can be null, so the reported error can be null too.
            WebSourceResult(false, name, error = e.message)
        }
    }

    override suspend fun search(query: String, limit: Int): WebSourceResult {
        val c = RelaySearch.client
            ?: return WebSourceResult(false, name, error = "relay not set")
        return try {
            // Plain search passes no country or language, so no region is requested.
            c(query, limit, null, null)
        } catch (e: Exception) {
            WebSourceResult(false, name, error = e.message)
        }
    }
}
