/*
 * Classifies an executed node's HTTP status code into Pass, Warn or Block. A 404 blocks and lists
 * the sorted known endpoints, 401/403 and 5xx warn, and 2xx passes unless the body is empty. Every
 * other code passes, as does a null status code, which means there was no HTTP call.
 */
package io.soltemex.verifier

/**
 * HttpStatusPostVerifier2 — HTTP 상태 코드 결과 검증
 *
 * 실행 후 HTTP 응답의 상태 코드를 확인하여
 * 비즈니스 로직 레벨의 문제를 감지.
 *
 * 404 감지 시 BLOCK하고 사용 가능한 API 목록을 제공.
 */
class HttpStatusPostVerifier2 : PostVerifier2 {

    override val name = "http-status-post"
    override val description = "HTTP 상태 코드 결과 검증"

    override fun verify(context: PostVerificationContext2): VerificationResult2 {
        val statusCode = context.httpStatusCode
            ?: return VerificationResult2.Pass(name, "HTTP 상태 코드 없음 — API 호출 아님")

        return when (statusCode) {
            // ── Not Found ──
            404 -> {
                // Uses the full knownEndpoints list with no service filtering, and the same list
                // is passed to Block as its fourth argument.
                val available = context.knownEndpoints
                    .map { "${it.method} ${it.path}" }
                    .distinct()
                    .sorted()
                // With no known endpoints, the message only asks to check the API spec.
                val suggestion = if (available.isNotEmpty()) {
                    "요청한 API가 존재하지 않습니다 (404). 사용 가능한 API:\n" +
                    available.joinToString("\n") { "  - $it" }
                } else {
                    "요청한 API가 존재하지 않습니다 (404). API 스펙을 확인하세요."
                }
                println("[POST-VERIFIER] ⚠ 404 감지 (node=${context.nodeId}) — API 환각 가능성")
                VerificationResult2.Block(
                    name,
                    "HTTP 404 — API 엔드포인트 미존재 (node=${context.nodeId})",
                    suggestion,
                    available
                )
            }

            // ── Authentication/Authorization ──
            401, 403 -> {
                println("[POST-VERIFIER] ⚠ $statusCode 감지 (node=${context.nodeId}) — 인증 문제")
                VerificationResult2.Warn(
                    name,
                    "HTTP $statusCode — 인증/권한 문제 (node=${context.nodeId})",
                    "Authorization 헤더 또는 credential을 확인하세요"
                )
            }

            // ── Server Error ──
            in 500..599 -> {
                VerificationResult2.Warn(
                    name,
                    "HTTP $statusCode — 서버 내부 에러 (node=${context.nodeId})",
                    "서버 상태를 확인하세요. 일시적 문제일 수 있습니다"
                )
            }

            // ── Success but suspicious body ──
            in 200..299 -> {
                // A null body is treated as empty, so a 2xx response without a body warns.
                val body = context.responseBody ?: ""
                // The comparison is exact, so " [] " or "[]\n" is neither blank nor equal to "[]"
                // and passes as OK.
                when {
                    // 빈 결과
                    body == "[]" || body == "{}" || body.isBlank() -> {
                        VerificationResult2.Warn(
                            name,
                            "HTTP $statusCode 성공이지만 결과가 비어있음 (node=${context.nodeId})",
                            "조건이 너무 엄격하거나 데이터가 없을 수 있습니다"
                        )
                    }
                    else -> {
                        VerificationResult2.Pass(name, "HTTP $statusCode OK")
                    }
                }
            }

            // ── 기타 ──
            else -> {
                // Codes outside the listed ranges, such as 302, 400 or 429, pass with only a note.
                VerificationResult2.Pass(name, "HTTP $statusCode — 예상 외 상태코드")
            }
        }
    }
}
