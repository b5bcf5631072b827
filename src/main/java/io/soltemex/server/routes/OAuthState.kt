package io.soltemex.server.routes

/** OAuth state (userId + projectId + scope + redirectUri + 생성시각) */
internal data class OAuthState2(
    val userId: String,
    val projectId: Long?,
    val scopeRequest: String,
    val redirectUri: String,
    val createdAt: Long = System.currentTimeMillis(),
    val ownClientId: String? = null,
    val ownClientSecret: String? = null,
    val returnOrigin: String? = null
) {
    /**
     * Prints all eight fields in declaration order, but labels the output "OAuthState" rather than
     * the class name OAuthState2.
     */
    override fun toString(): String =
        "OAuthState(userId=$userId, projectId=$projectId, scopeRequest=$scopeRequest, redirectUri=$redirectUri" +
            ", createdAt=$createdAt, ownClientId=$ownClientId, ownClientSecret=$ownClientSecret, returnOrigin=$returnOrigin)"
}
