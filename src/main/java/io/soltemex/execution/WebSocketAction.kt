package io.soltemex.execution

/**
 * WebSocket Action — 수행할 액션 타입
 */
enum class WebSocketAction {
    /** 한 번 전송 */
    SEND,
    /** 한 번 수신 */
    RECEIVE,
    /** 전송 후 응답 대기 */
    SEND_RECEIVE
}
