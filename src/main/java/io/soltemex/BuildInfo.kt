package io.soltemex

/**
 * soltemex Build Information
 *
 * 버전: v{VERSION}.{BUILD_NUMBER}
 * - VERSION: Major.Minor
 * - BUILD_NUMBER: 빌드 번호
 */

object BuildInfo {
    @JvmField val VERSION = "2.2"
    @JvmField val BUILD_NUMBER = 5403
    /**
     * With VERSION "2.2" and BUILD_NUMBER 5403 this is "v2.2.5403".
     */
    @JvmField val FULL_VERSION = "v${VERSION}.${BUILD_NUMBER}"  // 예: v1.2.1500
}
