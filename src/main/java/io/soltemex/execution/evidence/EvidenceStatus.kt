/*
 * Declares an enum with a single constant, RUNNING.
 */
package io.soltemex.execution.evidence

/** State of an entry in a session's evidence lane. */
enum class EvidenceStatus {
    RUNNING,
}
