package io.soltemex.server.routes

import io.soltemex.mcp.McpServerRecord2
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put

/**
 * Tools 배열 빌드 (원본 MCP 메타데이터 + 정책 포함)
 *
 * 각 도구의 전체 메타데이터(name, title, description, annotations)와
 * 도구 정책을 JSON 객체로 빌드한다.
 */
class ToolsArrayBuilder(
    private val server: McpServerRecord2
) {
    operator fun JsonArrayBuilder.invoke() {
        // Each tool becomes one object; title, description and annotations are left out when null
        // instead of written as null.
        server.tools().forEach { tool ->
            addJsonObject {
                put("name", tool.name)
                tool.title?.let { put("title", it) }
                tool.description?.let { put("description", it) }
                tool.annotations?.let { put("annotations", it) }
                // Every tool carries a policy entry, looked up by its name.
                put("policy", server.policyOf(tool.name))
            }
        }
    }
}
