/*
 * Serializable phase names; the slide constants repeat the generate, verify, fact-verify and
 * stitch steps of the main set.
 */
package io.soltemex.governor

import kotlinx.serialization.Serializable

@Serializable
enum class AiaPhase {
    RESEARCH, RESEARCH_REVIEW, COVERAGE_VERIFY, COMPOSE, PLAN, DESIGN_INPUT,
    DESIGN, GENERATE, GENERATE_MULTI, VERIFY, FACT_VERIFY, STITCH, COMPLETE,
    AUTHOR_SLIDE, GENERATE_SLIDE_MULTI, VERIFY_SLIDE, FACT_VERIFY_SLIDE, STITCH_SLIDE,
}
