/*
 * Provides a keyless web source that always reports itself available. Its search runs on the IO
 * dispatcher and goes through a shared helper, which queries the Jina provider and relabels the
 * result with the calling source's name.
 */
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

    override fun available(): Boolean = true // 키 불필요

    override suspend fun search(query: String, limit: Int): WebSourceResult = withContext(Dispatchers.IO) {
        // The qualified this@JinaReaderSource is needed because a bare this inside withContext is
        // the coroutine scope, not the source.
        jinaSearch(query, this@JinaReaderSource)
    }
}

/**
 * Jina 검색을 [JinaSearchProvider]로 실행하고 결과의 출처를 [source]의 이름으로 단다.
 */
internal suspend fun jinaSearch(query: String, source: WebSource): WebSourceResult =
    JinaSearchProvider().search(query).copy(source = source.name)
