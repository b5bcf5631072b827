/*
 * Sets the headers on a token request. It always asks for a JSON reply. It adds an HTTP Basic
 * Authorization header only when a client secret is present and the auth method is
 * client_secret_basic.
 */
package io.soltemex.mcp

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import java.util.Base64

class ApplyTokenRequestHeaders(
    private val clientSecret: String?,
    private val authMethod: String,
    private val manager: OAuthManager,
    private val clientId: String
) : (HttpRequestBuilder) -> Unit {
    override fun invoke(requestBuilder: HttpRequestBuilder) {
        requestBuilder.header(HttpHeaders.Accept, "application/json")
        if (clientSecret != null && authMethod == "client_secret_basic") {
            // Client credentials are URL-encoded before being joined for Basic auth
            val encodedId = manager.encodeForUrl(clientId)
            val encodedSecret = manager.encodeForUrl(clientSecret)
            val credentials = "$encodedId:$encodedSecret"
            // The id:secret pair is turned into UTF-8 bytes and then Base64 encoded, so the header
            // reads Basic followed by that text. In every other case no Authorization header is
            // set.
            val encoded = Base64.getEncoder().encodeToString(credentials.toByteArray(Charsets.UTF_8))
            requestBuilder.header(HttpHeaders.Authorization, "Basic $encoded")
        }
    }
}
