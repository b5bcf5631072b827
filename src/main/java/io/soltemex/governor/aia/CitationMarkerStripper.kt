package io.soltemex.governor.aia

import kotlin.text.Regex

/**
 * Citation marker strip — `[s12]`, `[ref-w3]`, `[s3, s47]` etc., with one optional leading whitespace.
 * Prefix letters: `s`, `w`, `a`, `l`, `k`, each followed by 1–3 digits.
 */
internal object CitationMarkerStripper : (String) -> String {
    override fun invoke(text: String): String {
        // Also removes one preceding space, so "text [s3, s47]." becomes "text.", while four-digit
        // IDs stay.
        return Regex("\\s?\\[(?:ref-)?[swalk]\\d{1,3}(?:\\s?,\\s?(?:ref-)?[swalk]\\d{1,3})*]").replace(text, "")
    }
}
