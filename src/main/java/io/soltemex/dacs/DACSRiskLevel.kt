package io.soltemex.dacs

/**
 * DACS 위험 레벨.
 */
enum class DACSRiskLevel {
    /** 읽기, 조회, 분석, 질문 응답 등 파괴가 발생하지 않는 작업 */
    INFO,

    /** 파일 변경, 설정 수정, 계획 수립 등 되돌릴 수 있는 부수효과 작업 */
    CAUTION,

    /** 파일 삭제, 다중 자원 쓰기, 실행, 외부 전송 등 파괴 가능한 작업 */
    WARNING,

    /** 시스템 전체 수정, 보안 변경, 비가역 대량 삭제 등 극히 위험한 작업 */
    CRITICAL
}
