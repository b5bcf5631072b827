package io.soltemex.platform.model

import kotlinx.serialization.Serializable

/**
 * An OAuth provider's app credentials (google, microsoft, kakao), stored encrypted in the
 * metadata store.
 */
@Serializable
data class OAuthAppConfig(
    val clientId: String,
    val clientSecret: String,
    val redirectUri: String = "",
    val updatedAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * The app credentials built into a release for [provider]. This build carries none, so the
         * stored configuration is used.
         */
        fun builtinFor(provider: String): OAuthAppConfig? = null
    }
}
