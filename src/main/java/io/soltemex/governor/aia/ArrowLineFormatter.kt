package io.soltemex.governor.aia

/**
 * Formats a [AmountNormalizer.Fix] into the report line
 * `"<section> <from> → <to>"`.
 */
private val formatFixLine = { fix: AmountNormalizer.Fix ->
    "${fix.section} ${fix.from} → ${fix.to}"
}
