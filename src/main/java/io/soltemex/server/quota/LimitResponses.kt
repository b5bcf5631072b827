/*
 * Shares one reusable allowed result and turns a denied result into an ApiError carrying feature
 * and required tier as JSON details.
 */
package io.soltemex.server.quota

import io.soltemex.server.dto.common.ApiError

object LimitResponses {

    val ALLOWED = LimitCheckResult(allowed = true)

    fun toApiError(result: LimitCheckResult): ApiError =
        ApiError(
            code = result.code,
            message = result.message,
            details = "{\"feature\":\"${result.feature}\",\"requiredTier\":\"${result.requiredTier}\"}"
        )
}
