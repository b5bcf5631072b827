/*
 * Defines the serializable envelope of API answers: a success flag with either a data payload or
 * an ApiError, built by companion factories that keep the flag matching the filled field.
 */
package io.soltemex.server.dto.common

import kotlinx.serialization.Serializable

/**
 * Error body of a failed API call: a machine-readable code, a message, and optional details
 * (a JSON object string where the caller has more to say).
 */
@Serializable
data class ApiError(
    val code: String,
    val message: String,
    val details: String? = null
)

/**
 * Envelope of every /api/v2 JSON answer: `success` with `data`, or `error`.
 */
@Serializable
data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: ApiError? = null
) {
    companion object {
        fun <T> success(data: T): ApiResponse<T> = ApiResponse(success = true, data = data)

        fun <T> failure(error: ApiError): ApiResponse<T> = ApiResponse(success = false, error = error)

        /**
         * Another name for failure that builds the same envelope.
         */
        fun <T> error(error: ApiError): ApiResponse<T> = failure(error)
    }
}
