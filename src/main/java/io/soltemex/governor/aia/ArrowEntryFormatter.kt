/*
 * Renders a DataPoint as its label, a right arrow, then value.
 */
package io.soltemex.governor.aia

internal object ArrowEntryFormatter : (DataPoint) -> CharSequence {
    override fun invoke(point: DataPoint): CharSequence {
        return "${point.label} \u2192 ${point.value}"
    }
}
