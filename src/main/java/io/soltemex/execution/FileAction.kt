package io.soltemex.execution

/**
 * 파일시스템 액션 타입
 */
enum class FileAction {
    /**
     * Declaration order fixes ordinal values, so reordering changes ordinal() and compareTo.
     */
    READ,
    WRITE,
    COPY,
    MOVE,
    DELETE,
    MKDIR
}
