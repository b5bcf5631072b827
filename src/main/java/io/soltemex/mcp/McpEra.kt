/*
 * Declares an enum with exactly two constants, MODERN and LEGACY, and no fields or behavior.
 */
package io.soltemex.mcp

enum class McpEra {
    MODERN,

    LEGACY
}
