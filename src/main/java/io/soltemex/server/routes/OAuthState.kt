package io.soltemex.server.routes

/** OAuth state (userId + projectId + scope + redirectUri + 생성시각) */
internal data class OAuthState(
    val userId: String,
    val projectId: Long?,
    val scopeRequest: String,
    val redirectUri: String,
    val createdAt: Long = System.currentTimeMillis(),
    val ownClientId: String? = null,
    val ownClientSecret: String? = null,
    val returnOrigin: String? = null
)
