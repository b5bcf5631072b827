package io.soltemex.inlet

/**
 * Inlet Listener 접근 수준
 */
enum class InletLevel {
    /**
     * Declaration order sets ordinal and compareTo order, with READONLY lowest and FULL highest.
     */
    READONLY, REPLAY, FULL
}
