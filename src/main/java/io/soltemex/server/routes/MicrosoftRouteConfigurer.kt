/*
 * Installs Microsoft's OAuth pair. /authorize runs MicrosoftAuthorizeHandler with the configured
 * scopes. /callback passes the request to the shared provider callback with the common-tenant v2.0
 * token endpoint and the OAUTH_MICROSOFT service type.
 */
package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.soltemex.platform.credential.CredentialServiceType

/** `/oauth/microsoft`: consent entry ([MicrosoftAuthorizeHandler]) and its callback. */
class MicrosoftRouteConfigurer(private val scopes: String) : (Route) -> Unit {
    override fun invoke(route: Route) {
        route.get("/authorize") { MicrosoftAuthorizeHandler(scopes).handle(this) }
        route.get("/callback") {
            // The token URL is rebuilt per request from OAuthEndpoints.microsoftLoginUrl, so a
            // changed setting applies without a restart.
            call.handleOAuthProviderCallback(
                provider = "microsoft",
                tokenUrl = "${OAuthEndpoints.microsoftLoginUrl}/common/oauth2/v2.0/token",
                serviceType = CredentialServiceType.OAUTH_MICROSOFT,
                displayName = "Microsoft (Teams/Outlook)",
            )
        }
    }
}
