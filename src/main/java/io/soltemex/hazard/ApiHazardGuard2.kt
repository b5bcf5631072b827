/*
 * Assigns a risk level to an http_request tool call from its HTTP method and URL, and returns SAFE
 * for every other tool. The method defaults to GET and is uppercased, and the URL is lowercased.
 * GET, HEAD and OPTIONS end the check at once. For other methods, substring tests against two path
 * lists decide the level, with the transaction list checked before the data list. Writes that
 * match neither list then go through a segment-aware regex that separates CAUTION from HAZARDOUS.
 */
package io.soltemex.hazard

/**
 * ApiHazardGuard - HTTP Request Risk Classification
 *
 * Rules:
 * - GET/HEAD/OPTIONS → SAFE
 * - DELETE + payment/order path → CRITICAL
 * - DELETE (normal) → HAZARDOUS
 * - PUT/POST/PATCH + payment/order path → HAZARDOUS
 * - PUT/POST/PATCH + data-changing path → HAZARDOUS
 * - PUT/POST/PATCH with auth/search endpoint → CAUTION
 * - PUT/POST/PATCH on other paths → HAZARDOUS
 * - Other methods → CAUTION
 */
object ApiHazardGuard2 : HazardGuard2 {

    override val name: String = "ApiHazardGuard"

    /** Paths that indicate transaction/financial operations. */
    private val TRANSACTION_PATHS = listOf(
        "/order", "/payment", "/charge", "/refund", "/transfer",
        "/withdraw", "/purchase", "/checkout", "/billing",
        "/subscription", "/cancel", "/terminate", "/deactivate",
    )

    /** Paths that indicate data/config changes. */
    private val DATA_PATHS = listOf(
        "/user", "/member", "/account",
        "/product", "/item", "/inventory", "/stock",
        "/config", "/setting", "/role", "/permission",
        "/notification", "/email", "/mail", "/sms", "/send",
    )

    /** Segment-aware read-only paths: "/search" matches as a segment prefix (e.g. "/search", "/search/user"),
     *  but "/researched" does NOT because it's not at a segment boundary. */
    private val READ_PATH_PATTERN = Regex(
        """/(login|logout|signin|sign-in|auth|oauth|token|tokens|session|sessions|search|_search|query|graphql|lookup|validate|verify|count)(/|$)"""
    )

    override fun classify(toolName: String, action: String, params: Map<String, String>): GuardResult {
        if (toolName != "http_request") {
            return GuardResult(HazardLevel2.SAFE, name, "")
        }

        val method = (params["method"] ?: "GET").uppercase()
        val url = (params["url"] ?: "").lowercase()

        // Read-only methods
        if (method in listOf("GET", "HEAD", "OPTIONS")) {
            return GuardResult(HazardLevel2.SAFE, name, "")
        }

        // These are plain substring tests, so "/api/orders/7" hits "/order" and "/users/3" hits
        // "/user".
        val isTransaction = TRANSACTION_PATHS.any { url.contains(it) }
        val isDataChange  = DATA_PATHS.any { url.contains(it) }

        // The match is on the uppercased method, so a lowercase "delete" from params still lands
        // in the DELETE branch.
        return when (method) {
            "DELETE" -> when {
                isTransaction -> GuardResult(
                    HazardLevel2.CRITICAL, name,
                    "DELETE $url: 결제/주문 관련 삭제"
                )
                else -> GuardResult(HazardLevel2.HAZARDOUS, name, "DELETE $url")
            }

            "PUT", "POST", "PATCH" -> when {
                // Transaction paths win over data paths: POST /account/payment is reported as a
                // transaction change, not a data change, although it also contains "/account".
                isTransaction -> GuardResult(
                    HazardLevel2.HAZARDOUS, name,
                    "$method $url: 결제/주문 관련 변경"
                )
                isDataChange -> GuardResult(
                    HazardLevel2.HAZARDOUS, name,
                    "$method $url: 데이터 변경"
                )
                else -> {
                    // Check segment-aware read-only whitelist before CAUTION
                    // Strip query string before checking paths
                    val urlPath = url.substringBefore('?')
                    // POST /search?q=1 strips to "/search", where "$" closes the segment, so it
                    // gives CAUTION. POST /researched has no "/" right before "search", so it
                    // stays HAZARDOUS.
                    if (READ_PATH_PATTERN.containsMatchIn(urlPath)) {
                        GuardResult(HazardLevel2.CAUTION, name, "$method $url")
                    } else {
                        GuardResult(HazardLevel2.HAZARDOUS, name, "$method $url: 데이터 변경")
                    }
                }
            }

            // Unknown methods default to CAUTION
            else -> GuardResult(HazardLevel2.CAUTION, name, "$method $url")
        }
    }
}
