package io.soltemex.verifier

import java.util.Locale

/**
 * API Endpoint Pre-Verifier — API 실재 검증
 *
 * 노드 URL의 엔드포인트가 실제로 존재하는지 검증한다.
 * 존재하지 않는 API에 대해 요청을 보내는 것을 방지.
 *
 * **자기진화**: knownEndpoints가 비어있으면 모든 URL을 통과시킨다.
 * 운영 중 API 목록이 추가되면 자동으로 검증이 활성화된다.
 *
 * ### 검증 규칙
 *
 * | 상황 | 결과 |
 * |------|------|
 * | URL 없음 (API 호출 아님) | PASS |
 * | knownEndpoints 비어있음 | PASS |
 * | method + path 일치 | PASS |
 * | path 일치하나 method 불일치 | WARN |
 * | path 없음 → 유사 API 추천 | BLOCK |
 */
class ApiEndpointPreVerifier : PreVerifier {

    override val id: String = "api-endpoint-pre"
    override val name: String = "API 엔드포인트 실재 검증"

    override fun verify(context: PreVerificationContext): VerificationResult {
        // URL 없으면 PASS (API 호출이 아닌 노드)
        val url = context.url
            ?: return VerificationResult.Pass(id, "URL 없음 — API 호출 아님")

        // A missing method is checked as GET.
        val method = context.method?.uppercase() ?: "GET"
        val path = extractPath(url)

        if (path.isNullOrBlank()) {
            return VerificationResult.Pass(id, "path 추출 불가")
        }

        // 알려진 엔드포인트 목록이 없으면 PASS (아직 목록 미등록 — 자기진화 시작)
        val allEndpoints = context.knownEndpoints
        if (allEndpoints.isEmpty()) {
            return VerificationResult.Pass(id, "API 스펙 없음 — 검증 스킵")
        }

        // ── 서비스별 엔드포인트 필터링 ──
        // URL의 host가 어떤 서비스에 속하는지 매칭
        val urlHost = extractHostPort(url)
        // The host is matched by substring, and the first matching entry in map order wins. A URL
        // without a scheme, such as "/api/x", yields an empty host, which matches no service,
        // so all endpoints are checked.
        val targetService = context.serviceBaseUrls.entries
            .firstOrNull { (_, baseUrl) ->
                !urlHost.isNullOrBlank() && baseUrl.contains(urlHost)
            }?.key

        // 해당 서비스의 엔드포인트만 필터링 (service가 비어있는 기존 엔드포인트도 포함)
        val endpoints = if (targetService != null) {
            // Endpoints with a blank service count for every service.
            allEndpoints.filter { it.service == targetService || it.service.isBlank() }
                .also {
                    if (it.isNotEmpty()) {
                        println("[PRE-VERIFIER] Service filter: $targetService → ${it.size}/${allEndpoints.size} endpoints")
                    }
                }
                .ifEmpty { allEndpoints } // 서비스 필터링 결과가 0이면 전체 폴백
        } else {
            allEndpoints
        }

        // path 매칭 (쿼리 파라미터 제거 후 비교)
        val normalizedPath = normalizePath(path)
        val pathMatches = endpoints.filter { endpoint ->
            normalizePath(endpoint.path) == normalizedPath
        }

        if (pathMatches.isNotEmpty()) {
            // path 일치 — method 확인
            val methodMatches = pathMatches.any { it.method.equals(method, ignoreCase = true) }
            if (methodMatches) {
                return VerificationResult.Pass(id, "$method $path — 확인됨")
            } else {
                // path는 있지만 method 불일치 → WARN (BLOCK 아님)
                val correctMethods = pathMatches.map { it.method }.distinct().joinToString(", ")
                // A wrong method only warns, because the path itself exists.
                return VerificationResult.Warn(
                    id,
                    "$method $path — path 존재하지만 $method 미지원 (사용 가능: $correctMethods)",
                    "HTTP 메서드를 $correctMethods 중 하나로 변경"
                )
            }
        }

        // path 매칭 실패 — 유사 API 검색
        val similar = findSimilarPaths(normalizedPath, endpoints)
        val serviceLabel = if (targetService != null) " ($targetService)" else ""

        return VerificationResult.Block(
            id,
            "$method $path — 이 API 엔드포인트는$serviceLabel 존재하지 않습니다",
            buildString {
                append("요청한 API '$method $path'는$serviceLabel 존재하지 않습니다. ")
                if (similar.isNotEmpty()) {
                    append("유사$serviceLabel: ${similar.joinToString(", ") { "${it.method} ${it.path}" }}")
                } else {
                    // 유사 API도 없으면 전체 목록 가이드 제공
                    val allPaths = endpoints.map { "${it.method} ${it.path}" }.distinct().sorted()
                    append("사용 가능한 API$serviceLabel:\n${allPaths.joinToString("\n") { "  - $it" }}")
                }
            },
            endpoints.map { "${it.method} ${it.path}" }.distinct().sorted()
        ).also {
            println("[PRE-VERIFIER] ⛔ API 미존재: $method $path (node=${context.nodeId}, service=$targetService)")
        }
    }

    /**
     * URL에서 path 부분 추출
     *
     * "http://api.example/api/class/list" → "/api/class/list"
     */
    private fun extractPath(url: String): String? {
        return try {
            val withoutProtocol = url.removePrefix("http://").removePrefix("https://")
            // A URL with nothing after the host gives "", which becomes null and then PASS.
            val afterHost = withoutProtocol.substringAfter("/", "")
            // 쿼리 파라미터 제거
            val pathOnly = afterHost.substringBefore("?").substringBefore("#")
            if (pathOnly.isBlank()) null else "/$pathOnly"
        } catch (e: Exception) {
            null
        }
    }

    /**
     * URL에서 host:port 부분 추출
     *
     * "http://api.example/api/class/list" → "api.example"
     */
    private fun extractHostPort(url: String): String? {
        return try {
            val withoutProtocol = url.removePrefix("http://").removePrefix("https://")
            withoutProtocol.substringBefore("/").substringBefore("?")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 경로 정규화 (trailing slash 제거, 소문자)
     */
    private fun normalizePath(path: String): String {
        // Lowercasing makes path matching case-insensitive. For example, "/API/List/" becomes
        // "/api/list".
        return path.trimEnd('/').lowercase()
    }

    /**
     * 유사 경로 검색
     *
     * 같은 prefix를 가진 경로를 찾아 추천.
     * 예: "/api/student/detail" → "/api/student/selectDetail"
     */
    private fun findSimilarPaths(targetPath: String, endpoints: List<ApiEndpoint>): List<ApiEndpoint> {
        // 경로 세그먼트 기반 유사도 검색
        val targetSegments = targetPath.split("/").filter { it.isNotBlank() }

        return endpoints.filter { endpoint ->
            val endpointNorm = normalizePath(endpoint.path)
            val endpointSegments = endpointNorm.split("/").filter { it.isNotBlank() }

            // targetPath가 endpointPath의 접두사이거나, endpointPath가 targetPath의 접두사
            // 그 외에는 첫 2개 세그먼트만 같아도 유사 (예: /api/student)
            if (targetPath.startsWith(endpointNorm) || endpointNorm.startsWith(targetPath)) {
                true
            } else if (targetSegments.size >= 2 && endpointSegments.size >= 2) {
                targetSegments[0] == endpointSegments[0] && targetSegments[1] == endpointSegments[1]
            } else {
                false
            }
        }.distinctBy { it.path }
    }

}
