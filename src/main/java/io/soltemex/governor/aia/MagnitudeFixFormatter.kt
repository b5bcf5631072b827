package io.soltemex.governor.aia

// Formats an amount fix as "from → to"

internal object MagnitudeFixFormatter : kotlin.jvm.functions.Function1<AmountNormalizer.Fix, CharSequence> {
    /**
     * A fix from 1000 to 1 renders as "1000 → 1".
     */
    fun formatStringPair(b1: AmountNormalizer.Fix): CharSequence = "${b1.from} → ${b1.to}"
    override fun invoke(p1: AmountNormalizer.Fix): CharSequence = formatStringPair(p1)
}
