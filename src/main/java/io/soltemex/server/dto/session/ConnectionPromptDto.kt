package io.soltemex.server.dto.session

import kotlinx.serialization.Serializable

/**
 * Connection Prompt DTO
 *
 * UI에 표시할 서비스 연결 안내를 전달한다.
 */
@Serializable
data class ConnectionPromptDto(
    /** UI 표시용 메시지 */
    val message: String,
    /** 서비스 목록 */
    val services: List<String>,
    /** 서비스 카테고리 (기본값 "mail") */
    val category: String = "mail",
    /** 연결 안내 페이지 URL */
    val guideUrl: String? = null,
    /** 설정 화면 딥 링크 */
    val settingsDeepLink: String? = null,
    /** MCP 연결 옵션 목록 */
    val mcpOptions: List<McpConnectOptionDto> = emptyList()
)
