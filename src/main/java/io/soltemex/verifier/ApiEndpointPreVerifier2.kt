/*
 * Checks, before a node runs, whether its URL's path and HTTP method appear in the context's known
 * endpoint list, and returns Pass, Warn or Block. verify slices the path and host out of the URL
 * with plain string operations. It narrows the endpoints to the service whose base URL contains
 * that host, then tries an exact normalized path match. On a miss it gathers similar endpoints by
 * prefix or by the first two segments to build the Block suggestion. Nothing is kept between
 * calls.
 */
package io.soltemex.verifier

/**
 * ApiEndpointPreVerifier2 — API 엔드포인트 실재 검증
 *
 * 실행 전 노드의 URL이 실제 존재하는 엔드포인트인지 확인.
 *
 * 동작 흐름:
 * 1. URL 없으면 PASS (API 호출 아님)
 * 2. context.knownEndpoints 비어있으면 PASS (스펙 미등록 → 검증 스킵)
 * 3. URL에서 path 추출
 * 4. knownEndpoints의 path와 매칭 (정확 + 유사)
 * 5. 없으면 BLOCK + 사용 가능한 API 목록 제시
 */
class ApiEndpointPreVerifier2 : PreVerifier2 {

    override val name = "api-endpoint-pre"
    override val description = "API 엔드포인트 실재 검증"

    override fun verify(context: PreVerificationContext2): VerificationResult2 {
        val url = context.url
            ?: return VerificationResult2.Pass(name, "URL 없음 — API 호출 아님")

        // A missing method defaults to GET. Uppercasing only affects message text, because the
        // method comparison below ignores case.
        val method = context.method?.uppercase() ?: "GET"
        val path = extractPath(url)
            ?: return VerificationResult2.Pass(name, "path 추출 불가")

        if (path.isBlank()) return VerificationResult2.Pass(name, "path 추출 불가")

        val endpoints = context.knownEndpoints
        if (endpoints.isEmpty()) {
            return VerificationResult2.Pass(name, "API 스펙 없음 — 검증 스킵")
        }

        // Service-aware endpoint filtering: context.serviceBaseUrls에서 매칭되는 서비스 찾기
        val host = extractHost(url)
        val matchedService = context.serviceBaseUrls.entries
            .firstOrNull { (_, baseUrl) ->
                !host.isNullOrBlank() && baseUrl.contains(host)
            }?.key

        val scopedEndpoints = if (matchedService != null) {
            // 해당 서비스 또는 서비스 미지정 엔드포인트만 필터
            val filtered = endpoints.filter {
                // Endpoints with a blank service count as shared and stay in every service's
                // scope.
                it.service == matchedService || it.service.isBlank()
            }
            if (filtered.isNotEmpty()) {
                println("[PRE-VERIFIER] Service filter: $matchedService → ${filtered.size}/${endpoints.size} endpoints")
                filtered
            } else {
                endpoints // fallback: 서비스 매칭 안되면 전체 사용
            }
        } else {
            endpoints
        }

        // ── Exact path match (method-aware) ──
        val pathMatches = scopedEndpoints.filter { ep -> normalizePath(ep.path) == normalizePath(path) }
        // A known path with the wrong method gives Warn rather than Block, since the route itself
        // exists.
        if (pathMatches.isNotEmpty()) {
            val methodMatch = pathMatches.any { it.method.equals(method, ignoreCase = true) }
            return if (methodMatch) {
                VerificationResult2.Pass(name, "$method $path — 확인됨")
            } else {
                // For example, if /users is known as GET and POST and the request is DELETE, this
                // yields "GET, POST".
                val allowedMethods = pathMatches.map { it.method }.distinct().joinToString(", ")
                VerificationResult2.Warn(
                    name,
                    "$method $path — path 존재하지만 $method 미지원 (사용 가능: $allowedMethods)",
                    "HTTP 메서드를 $allowedMethods 중 하나로 변경"
                )
            }
        }

        // ── 유사 endpoint 검색 ──
        val similar = findSimilarEndpoints(path, scopedEndpoints)

        // ── 에러 메시지 생성 ──
        val serviceLabel = if (matchedService != null) " ($matchedService)" else ""
        // When similar endpoints exist, only those are suggested; otherwise the whole scoped list
        // is printed.
        val suggestion = if (similar.isNotEmpty()) {
            "유사$serviceLabel: ${similar.joinToString(", ") { "${it.method} ${it.path}" }}"
        } else {
            val available = scopedEndpoints.map { "${it.method} ${it.path}" }.distinct().sorted()
            "사용 가능한 API$serviceLabel:\n${available.joinToString("\n") { "  - $it" }}"
        }

        // The full scoped list goes to Block as its fourth argument whether or not similar
        // endpoints were found.
        val allEndpoints = scopedEndpoints.map { "${it.method} ${it.path}" }.distinct().sorted()
        println("[PRE-VERIFIER] ⛔ API 미존재: $method $path (node=${context.nodeId}, service=$matchedService)")

        return VerificationResult2.Block(
            name,
            "$method $path — 이 API 엔드포인트는${serviceLabel} 존재하지 않습니다",
            "요청한 API '$method $path'는${serviceLabel} 존재하지 않습니다. $suggestion",
            allEndpoints
        )
    }

    // ──────────────────────────────────────────
    // 내부 유틸
    // ──────────────────────────────────────────

    /**
     * URL에서 path를 추출.
     * "https://api.example.com/users/123?page=1" → "/users/123"
     */
    private fun extractPath(url: String): String? {
        return try {
            val afterScheme = url.removePrefix("http://").removePrefix("https://")
            // Takes everything after the first slash. A bare host such as "api.example.com?x=1"
            // yields "", so the function returns null.
            val pathAndQuery = afterScheme.substringAfter("/", "")
            val path = pathAndQuery.substringBefore("?").substringBefore("#")
            // The leading slash is restored so the result compares against spec paths. A trailing
            // slash is kept here and dropped later by normalizePath.
            if (path.isNotBlank()) "/$path" else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * URL에서 host를 추출.
     * "https://api.example.com/users/123" → "api.example.com"
     */
    private fun extractHost(url: String): String? {
        return try {
            val afterScheme = url.removePrefix("http://").removePrefix("https://")
            // A port stays part of the host, e.g. "localhost:8080/a" gives "localhost:8080", so
            // the service base URL must contain the same port to match.
            afterScheme.substringBefore("/").substringBefore("?")
        } catch (e: Exception) {
            null
        }
    }

    private fun normalizePath(path: String): String {
        // Makes "/Users/" and "/users" equal. The root "/" becomes "".
        return path.trimEnd('/').lowercase()
    }

    /**
     * 유사한 endpoint 검색.
     *
     * 1. path prefix 매칭
     * 2. Segment aware 매칭
     */
    private fun findSimilarEndpoints(path: String, endpoints: List<ApiEndpoint2>): List<ApiEndpoint2> {
        val normalizedPath = normalizePath(path)
        val pathSegments = normalizedPath.split("/").filter { it.isNotBlank() }

        return endpoints.filter { ep ->
            val epNorm = normalizePath(ep.path)

            // prefix 매칭
            if (normalizedPath.startsWith(epNorm) || epNorm.startsWith(normalizedPath)) return@filter true

            // segment aware 매칭
            val epSegments = epNorm.split("/").filter { it.isNotBlank() }
            // For example, "/api/users/9/orders" and "/api/users/{id}" fail the prefix test but
            // share "api" and "users", so they match. Paths with fewer than two segments never
            // take this route.
            if (pathSegments.size >= 2 && epSegments.size >= 2) {
                if (pathSegments[0] == epSegments[0] && pathSegments[1] == epSegments[1]) return@filter true
            }

            false
        }.distinctBy { it.path }  // 같은 path의 다른 method는 하나로
    }
}
