/*
 * Holds two ordered lists of Korean question pairs, one for projects and one for workflows; each
 * pair is an item name and a question.
 */
package io.soltemex.governor.prompts

/**
 * 요구사항 체크리스트
 *
 * Governor가 질문하기 위한 체크리스트 (항목 이름 to 질문).
 */
object RequirementChecklists {

    /**
     * Seven pairs, in the order shown; first is the item name, second the question.
     */
    val projectQuestions = listOf(
        "목적" to "이 프로젝트가 해결하려는 핵심 문제는 무엇인가?",
        "도메인" to "어떤 분야/시스템을 대상으로 하는가?",
        "기술스택" to "어떤 프레임워크/언어를 사용하는가?",
        "규모" to "어떤 기능들이 필요한가? (엔티티, API, 페이지 등)",
        "제약" to "특별한 제약 조건이 있는가? (보안, 성능, 호환성 등)",
        "UI" to "프론트엔드가 필요한가? 어떤 형태인가?",
        "데이터" to "어떤 데이터를 다루는가? 외부 연동이 필요한가?"
    )

    /**
     * Six pairs; "목적" also appears in projectQuestions, so keys are unique only within each list.
     */
    val workflowQuestions = listOf(
        "목적" to "이 워크플로우의 최종 목표는 무엇인가?",
        "데이터소스" to "어떤 시스템/API에서 데이터를 가져오는가?",
        "처리흐름" to "데이터를 어떤 순서로 처리하는가?",
        "분기반복" to "조건 분기나 반복 처리가 있는가?",
        "에러처리" to "실패 시 어떻게 처리하는가? (재시도, 스킵, 알림 등)",
        "출력" to "최종 결과를 어떻게 출력/전달하는가?"
    )
}
