/*
 * Names the three personas that LlmDACS runs and that tag each opinion.
 */
package io.soltemex.dacs

enum class PersonaType {
    ARCHITECT,
    REVIEWER,
    ADVERSARY
}
