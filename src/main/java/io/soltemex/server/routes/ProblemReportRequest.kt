package io.soltemex.server.routes

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a decoded request may omit any of them, and kind then becomes
 * "turn".
 */
@Serializable
data class ProblemReportRequest(
    val kind: String = "turn",
    val turn: Int? = null,
    val at: Long? = null,
    val note: String = "",
    val include: List<String>? = null,
    val locale: String? = null,
    val cloudToken: String? = null
)
