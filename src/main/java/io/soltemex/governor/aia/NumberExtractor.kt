package io.soltemex.governor.aia

/**
 * Extracts the numeric string forms from a value string.
 *
 * Matches `\d[\d,.]*`, strips trailing commas/periods from each match, and
 * strips any remaining commas. Returns the resulting list in order.
 */
private val extractNumberStrings = { s: String ->
    Regex("""\d[\d,.]*""").findAll(s).map { match ->
        match.value.trimEnd(',', '.').replace(",", "")
    }.toList()
}
