package io.soltemex.governor

/**
 * observation 을 최대 MAX_OBSERVATION 자로 자른다.
 */
internal object ObservationTruncator {
    private const val MAX_OBSERVATION = 3000
    /**
     * Counts UTF-16 chars; input of 3000 or fewer is returned whole.
     */
    fun truncateObservation(s: String): CharSequence = s.take(MAX_OBSERVATION)
}
