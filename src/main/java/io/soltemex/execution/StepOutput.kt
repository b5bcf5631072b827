package io.soltemex.execution

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * StepOutput - Step мӢӨн–ү кІ°кіј
 */
@Serializable
data class StepOutput(
    /**
     * мҶҢмҠӨ Step ID
     */
    val stepId: String,

    /** кө¬мЎ°нҷ”лҗң JSON м¶ңл Ҙ (к¶ҢмһҘ нҳ•мӢқ) */
    val json: Map<String, JsonElement> = emptyMap(),

    /** н„°лҜёл„җ stdout (command мӢӨн–ү кІ°кіј) */
    val stdout: String? = null,

    /** н„°лҜёл„җ stderr (command мӢӨн–ү кІ°кіј) */
    val stderr: String? = null,

    /** н”„лЎңм„ёмҠӨ exit code */
    val exitCode: Int? = null,

    /** мғқм„ұлҗң м•„нӢ°нҢ©нҠё кІҪлЎң */
    val artifacts: Map<String, String> = emptyMap(),

    /** кІҪкі мӮ¬н•ӯ */
    val warnings: List<String> = emptyList(),

    /** лӢөліҖ мӢ лў°лҸ„ */
    val confidence: Double? = null,

    /** мӣҗліё мқ‘лӢө */
    val rawResponse: String? = null,

    /**
     * мӢӨн–ү мӢңк°„ (л°ҖлҰ¬мҙҲ)
     */
    val durationMs: Long = 0
) {
    /**
     * Factories fill only their own fields and leave the rest at defaults. command() requires a
     * non-null exitCode, though stdout and stderr may be null, and leaves json empty. json() and
     * empty() never set stdout, stderr or exitCode. Every factory leaves artifacts, warnings,
     * confidence and rawResponse unset, and durationMs defaults to 0.
     */
    companion object {
        /**
         * л№Ҳ кІ°кіј мғқм„ұ
         */
        fun empty(stepId: String) = StepOutput(stepId = stepId)

        /**
         * Command мӢӨн–ү кІ°кіј мғқм„ұ
         */
        fun command(
            stepId: String,
            stdout: String?,
            stderr: String?,
            exitCode: Int,
            durationMs: Long = 0
        ) = StepOutput(
            stepId = stepId,
            stdout = stdout,
            stderr = stderr,
            exitCode = exitCode,
            durationMs = durationMs
        )

        /**
         * JSON кІ°кіј мғқм„ұ
         */
        fun json(
            stepId: String,
            data: Map<String, JsonElement>,
            durationMs: Long = 0
        ) = StepOutput(stepId = stepId, json = data, durationMs = durationMs)
    }
}
