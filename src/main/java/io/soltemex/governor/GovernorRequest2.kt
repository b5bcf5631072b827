/*
 * Holds one governor request, where each instance gets a fresh random UUID unless one is given,
 * and its type defaults to CUSTOM.
 */
package io.soltemex.governor

import java.util.UUID

/**
 * Governor 요청 모델
 */
data class GovernorRequest2(
    val requestId: String = UUID.randomUUID().toString(),
    val type: RequestType = RequestType.CUSTOM,
    val targetPath: String? = null,
    val content: String? = null,
    val intent: String? = null,
    val params: Map<String, String> = emptyMap()
) {
    /**
     * Prints all six fields under the label GovernorRequest, including the whole content text.
     */
    override fun toString(): String =
        "GovernorRequest(requestId=$requestId, type=$type, targetPath=$targetPath, content=$content, intent=$intent, params=$params)"
}
