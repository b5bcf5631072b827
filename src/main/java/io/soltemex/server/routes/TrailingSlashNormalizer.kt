package io.soltemex.server.routes

/**
 * 트레일링 슬래시 제거 + 소문자 정규화 유틸리티
 */
object TrailingSlashNormalizer {
    /**
     * Null stays null; "/Api/V1//" becomes "/api/v1", and "/" becomes "".
     */
    fun normalizePath(path: String?): String? = path?.trimEnd('/')?.lowercase()
}
