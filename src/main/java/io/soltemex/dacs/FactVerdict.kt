/*
 * Serializable record of one claim's verdict, whose text status is parsed into a typed enum on
 * every read.
 */
package io.soltemex.dacs

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from serialized input; status is upper-cased before the enum
 * lookup, so its letter case is ignored.
 */
@Serializable
data class FactVerdict(
    val claimId: String,
    val claimText: String,
    val claimType: String,
    val status: String,
    val confidence: Double = 1.0,
    val sourceRefs: List<String> = emptyList(),
    val correction: String? = null,
    val opinions: List<FactOpinion> = emptyList()
) {
    /** Typed status; an unrecognised value maps to UNCERTAIN */
    val factStatus: FactVerdict2
        get() = try { FactVerdict2.valueOf(status.uppercase()) }
        catch (_: Exception) { FactVerdict2.UNCERTAIN }
}
