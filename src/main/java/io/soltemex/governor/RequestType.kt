package io.soltemex.governor

/**
 * 자연어 요청 유형
 */
enum class RequestType {
    /** 파일 내용 읽기 */
    FILE_READ,
    /** 파일 쓰기/수정 */
    FILE_WRITE,
    /** 파일 복사 */
    FILE_COPY,
    /** 파일/디렉토리 이동 */
    FILE_MOVE,
    /** 파일/디렉토리 삭제 */
    FILE_DELETE,
    /** 디렉토리 생성 */
    FILE_MKDIR,
    /** 명령 실행 */
    COMMAND,
    /** 복합/기타 */
    CUSTOM
}
