package io.soltemex.hazard

/**
 * API 위험도 가드
 *
 * HTTP 메서드와 URL 경로를 분석하여 위험도를 분류합니다.
 *
 * SAFE:       GET/HEAD/OPTIONS
 * CAUTION:    읽기형 POST/PUT/PATCH(로그인/검색/토큰교환 등), 그 외 메서드
 * HAZARDOUS:  POST/PUT/PATCH (일반 쓰기), DELETE (일반 삭제)
 * CRITICAL:   결제/주문 관련 엔드포인트의 삭제
 */
object ApiHazardGuard : HazardGuard {
    /**
     * Default for any tool other than http_request; reported as SAFE so the chain can use another
     * guard's result.
     */
    override val name = "ApiHazardGuard"

    /** 고위험 API 경로 패턴 */
    private val CRITICAL_API_PATTERNS = listOf(
        "/order", "/payment", "/charge", "/refund", "/transfer",
        "/withdraw", "/purchase", "/checkout", "/billing", "/subscription",
        "/cancel", "/terminate", "/deactivate"
    )

    /** 중위험 API 경로 패턴 */
    private val WARNING_API_PATTERNS = listOf(
        "/user", "/member", "/account", "/product", "/item",
        "/inventory", "/stock", "/config", "/setting",
        "/role", "/permission", "/notification", "/email", "/mail", "/sms", "/send"
    )

    /**
     * 부작용 없는(또는 쓰기로 보지 않을) 읽기/조회형 요청 경로 패턴.
     *
     * 고위험/중위험 경로가 아닌 쓰기 요청이 여기에 매칭되면 HAZARDOUS 대신 CAUTION으로 분류한다.
     * 쿼리스트링은 판정에서 제외하고, `/segment(/|$)` 경계로 매칭한다.
     */
    private val READ_LIKE_POST = Regex(
        """/(login|logout|signin|sign-in|auth|oauth|token|tokens|session|sessions|search|_search|query|graphql|lookup|validate|verify|count)(/|${'$'})"""
    )

    override fun classify(
        toolName: String,
        action: String,
        params: Map<String, String>
    ): HazardClassification {
        if (toolName != "http_request") {
            return HazardClassification(HazardLevel.SAFE, name, "")
        }

        // A missing method is treated as GET and is therefore SAFE. Uppercasing lets "delete" or
        // "Post" reach the branches below.
        val method = (params["method"] ?: "GET").uppercase()
        // Lowercased so the patterns match case-insensitively. A missing url becomes "", which
        // matches no pattern, so a bare POST falls through to general write.
        val url = (params["url"] ?: "").lowercase()

        // 읽기 전용 메서드
        if (method in listOf("GET", "HEAD", "OPTIONS")) {
            return HazardClassification(HazardLevel.SAFE, name, "")
        }

        // 고위험/중위험 API 패턴
        val isCriticalUrl = CRITICAL_API_PATTERNS.any { url.contains(it) }
        // Plain substring checks, so "/users", "/ordering" and text in the query string all count.
        val isWarningUrl = WARNING_API_PATTERNS.any { url.contains(it) }

        // Branch order matters. Critical and warning paths are checked before the read-like
        // downgrade, so POST /user/login stays HAZARDOUS while POST /api/login becomes CAUTION.
        return when {
            // 고위험 경로의 DELETE는 CRITICAL
            method == "DELETE" && isCriticalUrl -> {
                HazardClassification(
                    level = HazardLevel.CRITICAL,
                    guard = name,
                    reason = "DELETE $url: 결제/주문 관련 삭제"
                )
            }
            method == "DELETE" -> {
                HazardClassification(
                    level = HazardLevel.HAZARDOUS,
                    guard = name,
                    reason = "DELETE $url"
                )
            }
            // POST/PUT/PATCH to 고위험 경로
            method in listOf("POST", "PUT", "PATCH") && isCriticalUrl -> {
                HazardClassification(
                    level = HazardLevel.HAZARDOUS,
                    guard = name,
                    reason = "$method $url: 결제/주문 관련 변경"
                )
            }
            // 중위험 경로
            method in listOf("POST", "PUT", "PATCH") && isWarningUrl -> {
                HazardClassification(
                    level = HazardLevel.HAZARDOUS,
                    guard = name,
                    reason = "$method $url: 데이터 변경"
                )
            }
            // 읽기형 쓰기 요청 (로그인/검색/토큰교환 등) → CAUTION
            method in listOf("POST", "PUT", "PATCH") && READ_LIKE_POST.containsMatchIn(url.substringBefore('?')) -> {
                // The query string is cut first, so POST /data?next=/search stays HAZARDOUS while
                // POST /api/search?q=x is CAUTION.
                HazardClassification(
                    level = HazardLevel.CAUTION,
                    guard = name,
                    reason = "$method $url"
                )
            }
            // 일반 쓰기
            method in listOf("POST", "PUT", "PATCH") -> {
                HazardClassification(
                    level = HazardLevel.HAZARDOUS,
                    guard = name,
                    reason = "$method $url: 데이터 변경"
                )
            }
            // 기타 메서드
            else -> {
                // Reached by any other method, such as TRACE or an unknown verb.
                HazardClassification(
                    level = HazardLevel.CAUTION,
                    guard = name,
                    reason = "$method $url"
                )
            }
        }
    }
}
