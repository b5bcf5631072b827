package io.soltemex.server.config

import io.ktor.server.application.ApplicationCall
import java.security.MessageDigest
import org.slf4j.LoggerFactory

/**
 * DesktopGuard — 데스크톱 로컬 호출 가드.
 *
 * 토큰 발급 전 **사전 게이트**. 엔진이 데스크톱 기동(`SOLTEMEX_DESKTOP=true`)이면
 * **루프백 주소 + `X-Soltemex-Launch` 헤더의 launch secret 일치** 둘 다 만족할 때만 통과.
 * `SOLTEMEX_DESKTOP` 미설정이면 이 가드는 개입하지 않는다.
 */
object DesktopGuard {

    /** 루프백 주소 화이트리스트 */
    private val LOOPBACK = setOf("127.0.0.1", "0:0:0:0:0:0:0:1", "::1", "localhost")

    /** launch secret 을 싣는 헤더명 */
    const val HEADER = "X-Soltemex-Launch"

    /** 엔진이 데스크톱 기동인지 (`SOLTEMEX_DESKTOP=true`) */
    val isDesktopProcess: Boolean =
        System.getenv("SOLTEMEX_DESKTOP")?.lowercase() == "true"

    /** 런치 secret (`SOLTEMEX_LAUNCH_SECRET`) — 32자 이상일 때만 유효 */
    private val launchSecret: String? =
        System.getenv("SOLTEMEX_LAUNCH_SECRET")?.takeIf { it.length >= 32 }

    /**
     * 이 호출자에게 **로컬 계정 토큰**을 발급해도 되는가.
     *
     * - 엔진이 데스크톱 기동이 아니면 → 관여 안 함, 항상 true.
     * - 데스크톱이면 → **루프백** + **launch secret 일치** 둘 다 성립해야만 true.
     *   아니면 false. fail-closed.
     */
    fun mayIssueToken(call: ApplicationCall): Boolean {
        // Outside a desktop launch this guard always passes.
        if (!isDesktopProcess) return true

        val addr = call.request.local.remoteAddress
        if (addr !in LOOPBACK) return deny("not loopback ($addr)")

        // A secret shorter than 32 characters was dropped at load, so the engine refuses here
        // rather than matching a weak or absent secret.
        val secret = launchSecret ?: return deny("engine has no launch secret")
        val given = call.request.headers[HEADER] ?: return deny("no $HEADER header")
        // Constant-time comparison, so response time does not reveal how many leading bytes match.
        if (!MessageDigest.isEqual(
                given.toByteArray(Charsets.UTF_8),
                secret.toByteArray(Charsets.UTF_8)
            )
        ) return deny("launch secret mismatch")

        return true
    }

    /**
     * Always returns false, so each refusal is logged with its reason in one expression.
     */
    private fun deny(reason: String): Boolean {
        LoggerFactory.getLogger("DesktopGuard").warn("[DESKTOP-GUARD] token refused: {}", reason)
        return false
    }
}
