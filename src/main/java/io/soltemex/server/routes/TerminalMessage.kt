package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * 터미널 메시지 프로토콜
 * JSON 형식으로 클라이언트-서버 간 통신
 */
@Serializable
data class TerminalMessage(
    val type: String,
    val data: String? = null,
    val cols: Int? = null,
    val rows: Int? = null,
    val code: Int? = null,
    val message: String? = null
)
