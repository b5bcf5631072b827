package io.soltemex.governor.aia

import io.soltemex.governor.AiaPhase
import io.soltemex.governor.DraftSpec
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * AIA 문서 파이프라인의 세션 저장 형식 — [DraftSpec] 의 `aia*` 필드(단계, 생성된 조각, 출처,
 * 범위 경계)를 세션 레코드의 `aiaState` JSON 으로 쓰고 ([sessionCodec]) 세션 복원 때 되읽는다
 * ([restoreSpec]).
 */
object AiaDocumentEditor {

    /** `aiaState` JSON 의 모양. 빠진 키는 null. */
    @Serializable
    data class AiaState(
        val phase: AiaPhase? = null,
        val generatedChunks: List<String>? = null,
        val sourceRefs: List<SourceRef>? = null,
        val coverageBoundary: String? = null,
    )

    object SessionCodec {
        private val json = Json { ignoreUnknownKeys = true }

        fun encode(spec: DraftSpec): String = json.encodeToString(
            AiaState.serializer(),
            AiaState(spec.aiaPhase, spec.aiaGeneratedChunks, spec.aiaSourceRefs, spec.aiaCoverageBoundary)
        )

        fun decode(text: String): AiaState = json.decodeFromString(AiaState.serializer(), text)
    }

    val sessionCodec = SessionCodec

    /** [spec] 에 저장된 AIA 상태 [json] 을 덮어쓴 사본. */
    fun restoreSpec(spec: DraftSpec, json: String): DraftSpec {
        val state = sessionCodec.decode(json)
        return spec.copy(
            aiaPhase = state.phase,
            aiaGeneratedChunks = state.generatedChunks,
            aiaSourceRefs = state.sourceRefs,
            aiaCoverageBoundary = state.coverageBoundary,
        )
    }
}
