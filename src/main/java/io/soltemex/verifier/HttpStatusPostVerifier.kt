/*
 * Maps the HTTP status recorded for an executed node to a verification result. A missing status
 * passes. A 404 blocks and lists known endpoints as alternatives, while 401/403 and 5xx warn. A
 * 2xx warns when the body is blank or an empty JSON array or object, and any other status passes.
 */
package io.soltemex.verifier

/**
 * Post-Verification: HTTP 응답 상태 재확인
 *
 * 실행 후 응답의 HTTP 상태코드/결과를 검증하고,
 * 404 등 명백한 환각이 잡히면 대안 API를 제시한다.
 */
class HttpStatusPostVerifier : PostVerifier {

    override val id = "http-status-post"
    override val name = "HTTP 상태 코드 결과 검증"

    /**
     * The result comes from the first matching `when` branch; the status ranges do not overlap, so
     * their order does not change the outcome.
     */
    override fun verify(context: PostVerificationContext): VerificationResult {
        val status = context.httpStatusCode

        // 응답 상태 없음 — API 호출 아닌 노드
        if (status == null) {
            return VerificationResult.Pass(id, "HTTP 상태 코드 없음 — API 호출 아님")
        }

        return when {
            // 404 — 환각 API 호출 가능성
            status == 404 -> {
                // Duplicates are dropped and the list is sorted so the hint is stable; for example
                // GET /a, POST /b, GET /a becomes ["GET /a", "POST /b"].
                val alternatives = context.knownEndpoints
                    .map { "${it.method} ${it.path}" }
                    .distinct()
                    .sorted()

                // With no known endpoints, the hint falls back to a generic message and
                // `alternatives` stays empty.
                val hint = if (alternatives.isNotEmpty()) {
                    "요청한 API가 존재하지 않습니다 (404). 사용 가능한 API:\n" +
                    alternatives.joinToString("\n") { "  - $it" }
                } else {
                    "요청한 API가 존재하지 않습니다 (404). API 스펙을 확인하세요."
                }

                println("[POST-VERIFIER] ⚠ 404 감지 (node=${context.nodeId}) — API 환각 가능성")

                // A Block makes either chain return at once, so verifiers after this one are not
                // run.
                VerificationResult.Block(
                    verifierId = id,
                    message = "HTTP 404 — API 엔드포인트 미존재 (node=${context.nodeId})",
                    correctionHint = hint,
                    alternatives = alternatives
                )
            }

            // 401/403 — 인증/권한 문제
            status == 401 || status == 403 -> {
                println("[POST-VERIFIER] ⚠ $status 감지 (node=${context.nodeId}) — 인증 문제")

                VerificationResult.Warn(
                    verifierId = id,
                    message = "HTTP $status — 인증/권한 문제 (node=${context.nodeId})",
                    suggestion = "Authorization 헤더 또는 credential을 확인하세요"
                )
            }

            // 5xx — 서버 에러
            status in 500..599 -> {
                VerificationResult.Warn(
                    verifierId = id,
                    message = "HTTP $status — 서버 내부 에러 (node=${context.nodeId})",
                    suggestion = "서버 상태를 확인하세요. 일시적 문제일 수 있습니다"
                )
            }

            // 2xx but possibly empty content
            status in 200..299 -> {
                // 2xx인데 응답이 비어있는 경우
                val body = context.responseBody ?: ""
                // A null body becomes "" and so counts as blank; only the exact strings "[]" and
                // "{}" match, so "[ ]" passes.
                if (body == "[]" || body == "{}" || body.isBlank()) {
                    VerificationResult.Warn(
                        verifierId = id,
                        message = "HTTP $status 성공이지만 결과가 비어있음 (node=${context.nodeId})",
                        suggestion = "조건이 너무 엄격하거나 데이터가 없을 수 있습니다"
                    )
                } else {
                    VerificationResult.Pass(id, "HTTP $status OK")
                }
            }

            else -> {
                // This branch covers 1xx, 3xx, and 4xx codes other than 401, 403 and 404, such as
                // 400.
                VerificationResult.Pass(id, "HTTP $status — 예상 외 상태코드")
            }
        }
    }
}
