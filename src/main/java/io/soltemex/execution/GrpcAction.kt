package io.soltemex.execution

/**
 * gRPC 액션 타입
 */
enum class GrpcAction {
    /**
     * The four gRPC call shapes: one or many messages each way.
     */
    UNARY,
    SERVER_STREAMING,
    CLIENT_STREAMING,
    BIDIRECTIONAL_STREAMING
}
