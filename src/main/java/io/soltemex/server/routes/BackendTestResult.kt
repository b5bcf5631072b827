package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Backend Test Result
 */
@Serializable
data class BackendTestResult(
    val success: Boolean,
    val message: String
)
