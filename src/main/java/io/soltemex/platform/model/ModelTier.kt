/*
 * Lists model tiers, each pairing a display label with an optional warning text; RECOMMENDED and
 * UNKNOWN carry no warning.
 */
package io.soltemex.platform.model

/**
 * warning is null where a tier has no caution to show; the other three entries hold escaped
 * non-ASCII text.
 */
enum class ModelTier(val label: String, val warning: String?) {
    RECOMMENDED("Recommended", null),
    HIGH_PERF("High Performance", "\uBE44\uC6A9\uC774 \uB354 \uB192\uACE0 \uD1A0\uD070\uC774 \uBE60\uB974\uAC8C \uC18C\uC9C4\uB420 \uC218 \uC788\uC2B5\uB2C8\uB2E4"),
    PREMIUM("Premium", "\uBE44\uC6A9\uC774 \uD06C\uAC8C \uB192\uC2B5\uB2C8\uB2E4. \uC608\uC0B0\uC744 \uD655\uC778\uD558\uC138\uC694"),
    BUDGET("Budget", "\uC131\uB2A5\uC774 \uB0AE\uC544 \uC77C\uBD80 \uAE30\uB2A5\uC774 \uC81C\uB300\uB85C \uB3D9\uC791\uD558\uC9C0 \uC54A\uC744 \uC218 \uC788\uC2B5\uB2C8\uB2E4"),
    UNKNOWN("Unknown", null)
}
