package io.soltemex.sandbox

import io.soltemex.execution.impl.swissknife.SwissKnifeContext

import java.util.concurrent.ConcurrentHashMap

/**
 * ★ Session별 SwissKnifeContext 레지스트리
 *
 * 리소스 키 + 레지스트리.
 *
 * ## 생명주기
 * - register()로 등록
 * - get()으로 조회
 * - remove()로 제거
 */
object SwissKnifeContextRegistry {

    /** 리소스 키 */
    const val RESOURCE_KEY = "swissKnifeContext"

    /**
     * Keyed by session id; the concurrent map allows register and remove from different threads.
     */
    private val contexts = ConcurrentHashMap<String, SwissKnifeContext>()

    /** SwissKnifeContext 등록 */
    fun register(sessionId: String, context: SwissKnifeContext) {
        // Registering again for a session replaces the old context without calling cleanup on it.
        contexts[sessionId] = context
    }

    /** SwissKnifeContext 조회 */
    fun get(sessionId: String): SwissKnifeContext? = contexts[sessionId]

    /** SwissKnifeContext 제거 (cleanup 포함) */
    fun remove(sessionId: String): SwissKnifeContext? =
        contexts.remove(sessionId)?.also { it.cleanup() }

    /** 등록된 session 수 */
    fun size(): Int = contexts.size
}
