package io.soltemex.knowledge

/** 3-Tier scale: SMALL, MEDIUM, LARGE */
enum class ScaleTier {
    /**
     * Declaration order fixes ordinal and compareTo, smallest first. Reordering changes
     * comparisons.
     */
    SMALL, MEDIUM, LARGE
}
