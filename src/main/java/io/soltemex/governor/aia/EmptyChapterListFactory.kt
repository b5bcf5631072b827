package io.soltemex.governor.aia

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 키별 빈 리스트 팩토리 (동시 추가에 안전한 CopyOnWriteArrayList)
 */
object EmptyChapterListFactory {
    /**
     * Each call returns a new list. Every add copies the backing array, so iterating readers see a
     * stable snapshot.
     */
    fun newSafeList(key: String): MutableList<String> = CopyOnWriteArrayList()
}
