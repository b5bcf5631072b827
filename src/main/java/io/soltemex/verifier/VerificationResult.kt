/*
 * Models a verifier's outcome as a pass, warn or block case, each with the verifier id, message
 * and timestamp.
 */
package io.soltemex.verifier

import java.time.Instant

sealed class VerificationResult {
    abstract val verifierId: String
    /**
     * Each case defaults this to Instant.now() when the object is built, unless the caller passes
     * a time.
     */
    abstract val checkedAt: Instant
    abstract val message: String

    data class Pass(
        override val verifierId: String,
        override val message: String = "OK",
        override val checkedAt: Instant = Instant.now()
    ) : VerificationResult()

    data class Warn(
        override val verifierId: String,
        override val message: String,
        val suggestion: String? = null,
        override val checkedAt: Instant = Instant.now()
    ) : VerificationResult()

    /**
     * Only this case requires a correction hint; alternatives default to empty.
     */
    data class Block(
        override val verifierId: String,
        override val message: String,
        val correctionHint: String,
        val alternatives: List<String> = emptyList(),
        override val checkedAt: Instant = Instant.now()
    ) : VerificationResult()

    /**
     * At most one of these three checks is true for a given result.
     */
    fun isPass(): Boolean = this is Pass
    fun isWarn(): Boolean = this is Warn
    fun isBlock(): Boolean = this is Block
}
