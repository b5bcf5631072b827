package io.soltemex.blueprint

import io.soltemex.execution.ExecutionStep
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Blueprint - 실행 청사진.
 */
@Serializable
data class Blueprint(
    /** 고유 식별자 */
    val id: String,
    /** 버전 */
    val version: String = "1.0",
    /** 원본 스펙 스냅샷 */
    val specSnapshot: SpecSnapshot,
    /** 실행 단계 목록 */
    val steps: List<BlueprintStep>,
    /** 메타데이터 */
    val metadata: BlueprintMetadata = BlueprintMetadata()
) {
    companion object {
        /**
         * Extra keys in the input are skipped rather than failing the decode, and toJson writes
         * indented multi-line text.
         */
        private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

        /** JSON 문자열 → Blueprint */
        fun fromJson(text: String): Blueprint = json.decodeFromString(serializer(), text)

        /** Blueprint → JSON 문자열 */
        fun toJson(blueprint: Blueprint): String =
            json.encodeToString(serializer(), blueprint)
    }

    /**
     * 실행 단계 목록 반환
     *
     * @return List<ExecutionStep>
     */
    fun toExecutionSteps(): List<ExecutionStep> {
        // Keeps the order of steps, so execution runs in blueprint order; no steps gives an empty
        // list.
        return steps.map { it.toExecutionStep() }
    }
}
