package io.soltemex.server.registry

/** Adapter for the two-arg execution-record transform. See `DecisionTransformAdapter` docs. */
internal class ExecutionTransformAdapter(
    private val transform: (ExecutionRecord2) -> ExecutionRecord2
) : (String, ExecutionRecord2) -> ExecutionRecord2? {
    /**
     * Same rule: the result is never null and the caller id has no effect.
     */
    override fun invoke(callerUserId: String, record: ExecutionRecord2): ExecutionRecord2? =
        transform(record)
}
