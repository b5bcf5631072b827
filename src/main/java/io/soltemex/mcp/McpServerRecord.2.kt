package io.soltemex.mcp

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray

/**
 * MCP Server Record
 *
 * DB row 매핑
 * toolsJson: JSON 직렬화 문자열
 */
data class McpServerRecord(
    val serverId: String,                     // PK
    val scope: String,                        // 공개 범위
    val ownerUserId: Long?,                   // 소유 사용자
    val projectId: Long?,                     // 프로젝트 스코프
    val name: String,                         // 표시 이름
    val transport: TransportType,             // 전송 방식
    val url: String?,                         // HTTP 전송용 URL
    val command: String?,                     // STDIO 실행 명령
    val args: List<String>,                  // STDIO 인수
    val headers: Map<String, String>,        // HTTP 헤더
    val env: Map<String, String>,            // STDIO 환경변수
    val workingDir: String?,                 // STDIO 작업 디렉토리
    val enabled: Boolean,                    // 활성화 여부
    val authType: String,                    // 인증 방식
    val catalogId: String?,                  // 카탈로그 ID
    val era: String?,                        // MCP era
    val protocolVersion: String?,            // 협상된 프로토콜 버전
    val serverInfo: String?,                 // JSON 직렬화된 ServerInfo
    val toolsJson: String?,                  // JSON 직렬화된 도구 목록
    val toolsUpdatedAt: Long?,               // 도구 목록 최신화 시각
    val lastStatus: String?,                 // 마지막 연결 상태
    val lastError: String?,                  // 마지막 에러 메시지
    val createdAt: Long,
    val updatedAt: Long,
    val toolPolicy: Map<String, String> = emptyMap(),  // 도구별 정책
) {
    /** 도구별 호출 정책 조회 (정책이 없으면 allow) */
    fun toolPolicyFor(toolName: String): String = toolPolicy[toolName] ?: "allow"
    /** McpServerConfig 변환 (연결 시 사용) */
    fun toServerConfig(): McpServerConfig2 = McpServerConfig2(
        serverId = serverId,
        name = name,
        transport = transport,
        url = url,
        headers = headers,
        command = command,
        args = args,
        env = env,
        workingDir = workingDir,
    )

    /** toolsJson → 도구 목록 파싱 (실패 시 빈 목록) */
    fun parseTools(): List<McpTool2> {
        // A null toolsJson returns an empty list without parsing, so "no tool list stored" and
        // "empty list stored" look the same to callers.
        val raw = toolsJson ?: return emptyList()
        // Any exception inside this block yields an empty list, including malformed JSON, a
        // top-level value that is not an array, or a throw from McpTool2.fromJson. One bad entry
        // therefore empties the whole result rather than being skipped.
        return runCatching {
            // Elements that are not JSON objects are silently dropped, and the rest keep their
            // stored order.
            Json.parseToJsonElement(raw).jsonArray.mapNotNull { element ->
                (element as? JsonObject)?.let { McpTool2.fromJson(it) }
            }
        }.getOrDefault(emptyList())
    }
}
