package io.soltemex.auth

/**
 * 인증 유형
 */
enum class AuthScheme {
    /**
     * Only two schemes exist, so a `when` expression over this enum needs both branches.
     */
    JWT,
    API_KEY
}
