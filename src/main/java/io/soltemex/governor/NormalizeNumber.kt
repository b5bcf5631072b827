package io.soltemex.governor

/** Drops thousands separators and trailing dots from a number string. */
private val NormalizeNumber = { s: String -> s.replace(",", "").trimEnd('.') }
