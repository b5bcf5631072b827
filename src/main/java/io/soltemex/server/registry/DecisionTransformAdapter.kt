package io.soltemex.server.registry

/**
 * Adapts a single-arg `(DecisionRecord2) -> DecisionRecord2` lambda to the
 * two-arg transform shape `(callerUserId, record) -> record`. The first
 * argument is ignored.
 */
internal class DecisionTransformAdapter(
    private val transform: (DecisionRecord2) -> DecisionRecord2
) : (String, DecisionRecord2) -> DecisionRecord2? {
    /**
     * The result is never null and never varies by caller, although the target shape allows both.
     */
    override fun invoke(callerUserId: String, record: DecisionRecord2): DecisionRecord2? =
        transform(record)
}
