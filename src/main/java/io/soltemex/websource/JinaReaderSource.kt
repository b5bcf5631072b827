package io.soltemex.websource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ============================================================================
// Jina Reader — S0F 무키
// ============================================================================

class JinaReaderSource : WebSource {
    override val name = "jina-reader"
    override val type = WebSourceType.S0F
    override val priority = 70

    /**
     * Needs no key, so this source is always offered.
     */
    override fun available(): Boolean = true // 키 불필요

    /**
     * Runs on Dispatchers.IO so the lookup does not occupy the caller's dispatcher.
     */
    override suspend fun search(query: String, limit: Int): WebSourceResult = withContext(Dispatchers.IO) {
        jinaSearch(query, this@JinaReaderSource)
    }
}
