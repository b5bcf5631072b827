package io.soltemex.governor.aia

// Formats an amount fix as "from → to"

internal object MagnitudeFixFormatter : kotlin.jvm.functions.Function1<AmountNormalizer.Fix, CharSequence> {
    /**
     * A fix from 1000 to 1 renders as "1000 → 1".
     */
    fun formatStringPair(fix: AmountNormalizer.Fix): CharSequence = "${fix.from} → ${fix.to}"
    override fun invoke(fix: AmountNormalizer.Fix): CharSequence = formatStringPair(fix)
}
