package io.soltemex.governor

/**
 * ## Connection Prompt
 *
 * 외부 서비스 연결 필요 시 사용자에게 전달하는 정보.
 *
 * @param message 사용자에게 표시할 메시지
 * @param services 필요한 서비스 목록 (예: ["google_calendar"])
 * @param category 서비스 카테고리
 * @param guideUrl 콘솔 설정 가이드 URL (선택)
 * @param settingsDeepLink 설정 페이지 딥링크 (선택)
 * @param mcpOptions MCP 서버 옵션
 */
data class ConnectionPrompt(
    val message: String,
    val services: List<String>,
    val category: String = "mail",
    val guideUrl: String? = null,
    val settingsDeepLink: String? = null,
    val mcpOptions: List<McpConnectOption> = emptyList()
)
