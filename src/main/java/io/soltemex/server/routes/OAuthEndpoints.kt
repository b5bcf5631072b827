/*
 * Each endpoint is a getter that rereads its setting on every access, so a changed property takes
 * effect on the next call. It trims trailing slashes so callers can append paths. When the setting
 * is absent or blank, it falls back to the public default.
 */
package io.soltemex.server.routes

/**
 * The OAuth providers' sign-in and API endpoints the connection routes and GmailSender call; each
 * can be pointed elsewhere by its setting (JVM system property, then environment).
 */
object OAuthEndpoints {
    /** The setting [name], else [default]. */
    private fun endpoint(name: String, default: String): String =
        (System.getProperty(name) ?: System.getenv(name))?.takeIf { it.isNotBlank() }?.trimEnd('/') ?: default

    /** Google's consent screen host (`/o/oauth2/v2/auth`). */
    val googleAccountsUrl: String get() = endpoint("SOLTEMEX_GOOGLE_ACCOUNTS_URL", "https://accounts.google.com")
    /**
     * Unlike the other settings, this one holds the full token endpoint rather than a host; a
     * trailing slash on it is dropped too.
     */
    val googleTokenUrl: String get() = endpoint("SOLTEMEX_GOOGLE_TOKEN_URL", "https://oauth2.googleapis.com/token")
    /** Google's API host (`/oauth2/v2/userinfo`, `/gmail/v1/...`). */
    val googleApiUrl: String get() = endpoint("SOLTEMEX_GOOGLE_API_URL", "https://www.googleapis.com")
    /** Microsoft identity platform host (`/common/oauth2/v2.0/authorize`, `/token`). */
    val microsoftLoginUrl: String get() = endpoint("SOLTEMEX_MICROSOFT_LOGIN_URL", "https://login.microsoftonline.com")
    /** Kakao's sign-in host (`/oauth/authorize`, `/oauth/token`). */
    val kakaoAuthUrl: String get() = endpoint("SOLTEMEX_KAKAO_AUTH_URL", "https://kauth.kakao.com")
}
