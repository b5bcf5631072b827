package io.soltemex.governor.aia

/**
 * Renders a data point as "label → value", one string per point.
 */
internal object ArrowEntryFormatter : (DataPoint) -> CharSequence {
    override fun invoke(p1: DataPoint): CharSequence {
        return "${p1.label} \u2192 ${p1.value}"
    }
}
