/*
 * Gates requests in desktop mode, with both settings read from the environment once, when the
 * object is first used. isAuthorized checks, in order, the loopback source, a usable secret, the
 * header and then the token, and reports the first failure through refuse.
 */
package io.soltemex.server.config

import io.ktor.server.application.ApplicationCall
import java.security.MessageDigest
import org.slf4j.LoggerFactory

/**
 * Desktop mode boundary guard.
 *
 * When [desktopMode] is active, every request must come from a loopback address
 * and carry the launch secret in [LAUNCH_HEADER]. The token is compared (constant
 * time) against `SOLTEMEX_LAUNCH_SECRET`.
 */
object DesktopGuard2 {

    /** Header carrying the launch secret. */
    const val LAUNCH_HEADER = "X-Soltemex-Launch"

    private val desktopMode: Boolean =
        System.getenv("SOLTEMEX_DESKTOP")?.lowercase() == "true"

    // secrets shorter than 32 characters are ignored
    private val launchSecret: String? =
        System.getenv("SOLTEMEX_LAUNCH_SECRET")?.takeIf { it.length >= 32 }

    /**
     * The remote address must match one of these strings exactly, which is why both IPv6 loopback
     * spellings are listed.
     */
    private val loopbackHosts = setOf("127.0.0.1", "::1", "0:0:0:0:0:0:0:1", "localhost")

    fun isDesktopMode(): Boolean = desktopMode

    /** Always authorized outside desktop mode; otherwise requires loopback source and a matching launch secret. */
    fun isAuthorized(call: ApplicationCall): Boolean {
        if (!desktopMode) return true

        val remote = call.request.local.remoteAddress
        if (remote !in loopbackHosts) {
            return refuse("not loopback ($remote)")
        }

        // A missing or too-short SOLTEMEX_LAUNCH_SECRET leaves this null, so every desktop request
        // is refused.
        val secret = launchSecret ?: return refuse("engine has no launch secret")
        val token = call.request.headers[LAUNCH_HEADER] ?: return refuse("no $LAUNCH_HEADER header")

        // constant-time compare
        if (!MessageDigest.isEqual(token.toByteArray(Charsets.UTF_8), secret.toByteArray(Charsets.UTF_8))) {
            return refuse("launch secret mismatch")
        }
        return true
    }

    /**
     * Always returns false, so callers can write return refuse(...).
     */
    private fun refuse(reason: String): Boolean {
        LoggerFactory.getLogger("DesktopGuard").warn("[DESKTOP-GUARD] token refused: {}", reason)
        return false
    }
}
