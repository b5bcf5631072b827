/*
 * Carries a required user id plus optional project and session ids, both null when omitted.
 */
package io.soltemex.server.routes

internal data class LineClaims(
    val userId: Long,
    val projectId: Long? = null,
    val sessionId: String? = null
) {
    override fun toString(): String =
        "PLineClaims(userId=$userId, projectId=$projectId, sessionId=$sessionId)"
}
