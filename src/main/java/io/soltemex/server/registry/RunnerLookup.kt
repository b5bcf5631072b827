package io.soltemex.server.registry

/** HLW runner lookup by user and project. */
internal class RunnerLookup(
    private val registry: ServiceRegistry
) : (Long?, Long?) -> io.soltemex.hlw.runner.HlwRunner2? {
    /**
     * Either id may be null; both reach findRunner unchanged.
     */
    override fun invoke(userId: Long?, projectId: Long?): io.soltemex.hlw.runner.HlwRunner2? =
        registry.findRunner(userId, projectId)
}
