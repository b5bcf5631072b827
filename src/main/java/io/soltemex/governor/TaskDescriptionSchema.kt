/*
 * Builds the string schema for a task description, carrying a long Korean instruction text.
 */
package io.soltemex.governor

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

internal fun JsonObjectBuilder.buildTaskDescriptionSchema() {
    put("type", "string")
    // The text asks to keep user-stated topics and period words verbatim, invent no figures, and
    // copy dates only from the # WEEKS list.
    put(
        "description",
        "실행할 작업의 설명. 사용자가 구체적 주제를 언급하면 그대로, " +
            "지시어(\"그거\", \"아까 것\")로 이전 작업을 가리키면 세션 상태의 문서 " +
            "저작 주제를 반영하라. 잡담 주제와 혼동 금지. 사용자가 말하지 않은 " +
            "수치·결과를 지어 넣지 마라 — 앞 분석을 쓰라는 요청이면 '앞의 분석 " +
            "결과로'라고만 적는다(수치는 실행 결과에서 따로 가져간다). 사용자가 쓴 " +
            "기간 말('이번 주', '지난달', '어제')은 그대로 적고, 날짜를 덧붙일 때는 " +
            "# WEEKS·날짜 목록에 있는 것을 그대로 옮긴다."
    )
}
