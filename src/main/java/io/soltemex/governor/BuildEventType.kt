/*
 * Declaration order fixes the ordinals: LLM_THINKING 0, BUILD_OUTPUT 1.
 */
package io.soltemex.governor

/** What a progress event of a running turn reports: the model at work, or a build's output. */
enum class BuildEventType {
    LLM_THINKING,
    BUILD_OUTPUT,
}
