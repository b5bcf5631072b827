/*
 * Renders a data point as one line of label, from and to values, so it can be passed directly as a
 * mapping function.
 */
package io.soltemex.governor.aia

internal object DataPointFormatter : (OAuthTransport.DataPoint) -> CharSequence {
    override fun invoke(point: OAuthTransport.DataPoint): CharSequence = formatDataPoint(point)

    /** Format: "<label> <from> → <to>" */
    fun formatDataPoint(point: OAuthTransport.DataPoint): CharSequence = "${point.label} ${point.from} → ${point.to}"
}
