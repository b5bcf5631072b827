package io.soltemex.execution.impl.swissknife

/**
 * 기본값으로 채운 SwissKnifeContext 인스턴스를 생성한다.
 */
internal object SwissKnifeContextFactory : () -> SwissKnifeContext {
    /**
     * Each call builds a new context with default values, so callers never share one instance.
     */
    override fun invoke() = SwissKnifeContext()
}
