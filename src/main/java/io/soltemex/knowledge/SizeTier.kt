package io.soltemex.knowledge

/**
 * 크기 계층: SMALL, MEDIUM, LARGE
 */
enum class SizeTier {
    /**
     * Declaration order sets ordinal and compareTo: SMALL < MEDIUM < LARGE.
     */
    SMALL,
    MEDIUM,
    LARGE
}
