package io.soltemex.execution

/**
 * Step Type — 실행 단계 타입
 *
 * 실행 그래프의 각 스텝이 어떤 종류의 작업인지 분류합니다.
 */
enum class StepType {

    /**
     * LLM 기반 코드 생성
     */
    CODE_GENERATION,

    /**
     * 파일 시스템 조작 (읽기/쓰기/삭제/생성)
     */
    FILE_OPERATION,

    /**
     * LLM 직접 호출
     */
    LLM_CALL,

    /**
     * 외부 API 호출 (HTTP/REST)
     */
    API_CALL,

    /**
     * 사용자 상호작용 (선택/확인/입력)
     */
    USER_INTERACTION,

    /**
     * 외부 명령 실행
     */
    COMMAND,

    /**
     * 데이터베이스 연산
     */
    DB_OPERATION,

    /**
     * 멀티모달 미디어 처리 (생성/분석/변환)
     */
    MULTIMODAL,

    /**
     * WebSocket 양방향 통신
     */
    WEBSOCKET,

    /**
     * 메시지 큐 발행/구독 (Kafka, RabbitMQ 등)
     */
    MESSAGE_QUEUE,

    /**
     * gRPC 서비스 호출
     */
    GRPC,

    /**
     * Knowledge/RAG 문서 저장소 연산
     */
    KNOWLEDGE,

    /**
     * 플러그인 실행
     */
    PLUGIN,

    /**
     * SwissKnife 네이티브 실행
     */
    SWISS_KNIFE
}
