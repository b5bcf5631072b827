/*
 * Installs the Kakao OAuth pair. /authorize builds a KakaoAuthorizeHandler with the configured
 * scope on each request. /callback hands the request to the shared provider callback with Kakao's
 * token URL and the OAUTH_KAKAO service type.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.platform.credential.CredentialServiceType

/** `/oauth/kakao`: consent entry ([KakaoAuthorizeHandler]) and its callback. */
class KakaoRouteConfigurer(private val scope: String) : (Route) -> Unit {
    override fun invoke(route: Route) {
        route.get("/authorize") { KakaoAuthorizeHandler(scope).handle(this, it) }
        route.get("/callback") {
            // The token URL is built per request from OAuthEndpoints, so a changed
            // SOLTEMEX_KAKAO_AUTH_URL applies without a restart.
            call.handleOAuthProviderCallback(
                provider = "kakao",
                tokenUrl = "${OAuthEndpoints.kakaoAuthUrl}/oauth/token",
                serviceType = CredentialServiceType.OAUTH_KAKAO,
                displayName = "Kakao (카카오톡 메시지)",
            )
        }
    }
}
