/*
 * Fills one JSON Schema property as a string enum whose allowed values come from
 * CheckpointActionValues, with a Korean description for the model.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object CheckpointActionSchema {
    const val DESCRIPTION = "문서 체크포인트(디자인 확인 등)에서 사용자 의도 분류. proceed=현재 상태 승인 후 진행, revise_design=디자인만 수정(색상/폰트/레이아웃 등), revise_content=구성/내용 변경(섹션 추가·삭제·수정), revise_research=리서치 보강 후 재구성. 체크포인트 상태가 아니면 생략."

    fun describeCheckpointAction(builder: JsonObjectBuilder) {
        builder.put("type", "string")
        builder.put("description", DESCRIPTION)
        // The enum array comes from a method reference, so the allowed list is kept in one place.
        builder.putJsonArray("enum", CheckpointActionValues::describeCheckpointActionValues)
    }
}
