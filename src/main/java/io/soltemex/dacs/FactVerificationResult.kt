package io.soltemex.dacs

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Verification result for all claims in a response.
 *
 * Aggregate of [FactVerdict] items plus summary statistics.
 *
 * @property verdicts per-claim verdicts
 * @property totalClaims number of claims extracted from response
 * @property verified number of claims with TRUE verdict
 * @property uncertain number of claims with UNCERTAIN verdict
 * @property falseClaims number of claims with FALSE verdict
 * @property overallConfidence average confidence across all verdicts
 * @property skipped whether verification was skipped
 * @property skipReason reason for skipping (if applicable)
 */
@Serializable
data class FactVerificationResult(
    val verdicts: List<FactVerdict> = emptyList(),
    val totalClaims: Int = 0,
    val verified: Int = 0,
    val uncertain: Int = 0,
    val falseClaims: Int = 0,
    val overallConfidence: Double = 1.0,
    val skipped: Boolean = false,
    val skipReason: String? = null
) {
    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        /**
         * Any decode failure, such as malformed JSON or a wrongly typed field, yields null rather
         * than throwing. Unknown keys are ignored, so extra fields in the input still decode.
         */
        fun fromJson(s: String): FactVerificationResult? = try {
            json.decodeFromString<FactVerificationResult>(s)
        } catch (e: Exception) { null }

        /**
         * Create a "skipped" result.
         */
        fun createSkipped(reason: String): FactVerificationResult =
            FactVerificationResult(skipped = true, skipReason = reason)
    }

    /**
     * Because encodeDefaults is set, every field is written, including false, zero and null
     * values. The counts are stored as given and are not derived from verdicts here.
     */
    fun toJson(): String = json.encodeToString(FactVerificationResult.serializer(), this)
}
