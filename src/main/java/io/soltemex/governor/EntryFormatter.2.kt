package io.soltemex.governor

// Formats a map entry as "key→value" (repairPostBodyMissingFields).
internal object EntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    /**
     * An entry a=b gives "a→b"; the arrow is a literal character.
     */
    override fun invoke(e: Map.Entry<String, String>): CharSequence = "${e.key}→${e.value}"
}
