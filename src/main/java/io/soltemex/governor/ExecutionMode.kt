package io.soltemex.governor

/**
 * ExecutionMode — 执行模式选择
 */
enum class ExecutionMode {
    /**
     * An exhaustive when over this enum must cover both values.
     */
    STRUCTURED,
    AGENTIC
}
