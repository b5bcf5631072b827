/*
 * Declares the two fix strategy options, STRUCTURED and AGENTIC, as enum constants.
 */
package io.soltemex.governor

enum class FixStrategy {
    STRUCTURED,

    AGENTIC
}
