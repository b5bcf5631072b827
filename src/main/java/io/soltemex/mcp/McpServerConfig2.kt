package io.soltemex.mcp

/**
 * MCP 서버 설정
 */
data class McpServerConfig2(
    /** 고유 ID */
    val id: String,
    /** 표시 이름 */
    val name: String,
    /** 전송 프로토콜 — HTTP=원격, STDIO=로컬 프로세스 */
    val transport: TransportKind,
    /**
     * HTTP 전송 엔드포인트 (transport=HTTP 일 때).
     * STDIO 에서는 null — 대신 [command]를 쓴다.
     */
    val url: String? = null,
    /** 고정 HTTP 헤더 목록 (transport=HTTP 일 때. 예: Authorization). */
    val headers: Map<String, String> = emptyMap(),
    /** STDIO 명령 (transport=STDIO 일 때. 예: "npx", "uvx"). */
    val command: String? = null,
    /** STDIO 명령 인자 (transport=STDIO). 예: ["-y", "@pkg/server"]. */
    val args: List<String> = emptyList(),
    /** STDIO 환경변수 덧붙임 (transport=STDIO). */
    val env: Map<String, String> = emptyMap(),
    /** STDIO 작업 디렉터리 (transport=STDIO). */
    val workingDir: String? = null
)
