package io.soltemex.execution

/**
 * 케이퍼빌리티 정의
 *
 * 도메인이 수행할 수 있는 행위 유형
 */
enum class Capability {
    /**
     * Declaration order fixes each constant's ordinal and compareTo ordering.
     */
    READ,           // 파일 읽기, 조회
    WRITE,          // 파일 쓰기, 수정
    SEND,           // 네트워크 전송, 이메일 발송 등
    DELETE,         // 파일 삭제, 데이터 삭제
    EXECUTE         // 명령 실행
}
