/*
 * Searches the image bank concurrently, once per slot description, and returns each slot's
 * candidates in item order.
 */
package io.soltemex.governor.aia

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * 슬롯 설명마다 이미지 뱅크 검색을 병렬로 실행하고, 결과를 슬롯 순서대로 모은다.
 */
internal class ConcurrentFetchLambda(
    private val items: List<String>,
    private val context: String,
    private val kind: String,
) {
    suspend fun runInScope(scope: CoroutineScope): List<List<ImageBankClient.Candidate>> {
        // Returns only once every search finishes; a failing search cancels the others and its
        // exception propagates.
        return coroutineScope {
            items.map { slotDesc ->
                async {
                    // The slot text comes first, then the shared context, separated by a newline.
                    val query = "$slotDesc\n$context"
                    ImageBankClient.searchImages(
                        query, topK = 2, kind = kind, minScore = 0.8,
                    )
                }
            }.awaitAll()
        }
    }
}
