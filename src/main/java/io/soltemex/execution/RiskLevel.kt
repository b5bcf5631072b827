package io.soltemex.execution

/**
 * Risk classification levels.
 */
enum class RiskLevel {
    /**
     * Low risk.
     */
    LOW,

    /**
     * Medium risk.
     */
    MEDIUM,

    /**
     * High risk.
     */
    HIGH
}
