/*
 * Forwards every request under /cloud/ to the account server's API base and relays the reply to
 * the caller. The handler builds the target URL from the path segments and query, and reads a
 * request body for POST, PUT and PATCH. It then runs the blocking proxyRequest on the IO
 * dispatcher. proxyRequest copies the headers, sends the body, reads at most MAX_BODY of the reply
 * and gathers its headers into a ProxyResult. The handler copies those headers back, leaving out
 * framing headers, and responds; connection failures, timeouts and other errors become JSON
 * errors.
 */
package io.soltemex.server.routes

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.http.formUrlEncode
import io.ktor.server.application.call
import io.ktor.server.request.contentLength
import io.ktor.server.request.httpMethod
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import io.soltemex.server.service.AccountSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

/**
 * Cloud Proxy Routes
 */

private val log = LoggerFactory.getLogger("io.soltemex.server.routes.CloudProxyRoutes")

/** The cloud API base: the account server's (`SOLTEMEX_ACCOUNT_URL`). */
val CLOUD_BASE: String get() = AccountSession.accountApiUrl()

// ====================================================================
// Cloud Proxy: /api/cloud/* â†’ CLOUD_BASE/*
// ====================================================================

private const val PROXY_TIMEOUT = 30_000
/**
 * Caps both the forwarded request body and the buffered upstream reply.
 */
private const val MAX_BODY = 2 * 1024 * 1024L // 2MB

fun Route.cloudProxyRoutes() {
    route("/cloud/{path...}", cloudRouteHandler)
}

private val cloudRouteHandler: Route.() -> Unit = {
    handle {
        // With no segments the path is empty, so the target becomes "$CLOUD_BASE/"; segments v1
        // and models become "v1/models".
        val path = call.parameters.getAll("path")?.joinToString("/") ?: ""
        val queryString = call.request.queryParameters.formUrlEncode()
        // For example, path v1/models with query a=1 gives "$CLOUD_BASE/v1/models?a=1".
        val fullUrl = if (queryString.isNotEmpty()) "$CLOUD_BASE/$path?$queryString" else "$CLOUD_BASE/$path"
        val method = call.request.httpMethod.value
        val body = if (method in setOf("POST", "PUT", "PATCH")) {
            // The body is read only when Content-Length is present and at most MAX_BODY; otherwise
            // it is null and no body is sent upstream.
            call.request.contentLength()?.let { if (it <= MAX_BODY) call.receiveText() else null }
        } else null

        try {
            val result = withContext(Dispatchers.IO) {
                proxyRequest(fullUrl, method, body, call.request.headers)
            }
            // Hop-by-hop and length/type headers from upstream would conflict with Ktor's own
            // framing; respondBytes sets the type and length itself.
            result.headers
                .filterKeys { it.lowercase() !in setOf("transfer-encoding", "connection", "content-length", "content-type") }
                .forEach { (key, value) -> call.response.header(key, value) }
            // The upstream status is passed through; a missing or unparseable content type falls
            // back to JSON.
            call.respondBytes(
                status = HttpStatusCode.fromValue(result.status),
                contentType = result.contentType?.let { runCatching { ContentType.parse(it) }.getOrNull() }
                    ?: ContentType.Application.Json,
                bytes = result.body
            )
        } catch (e: java.net.ConnectException) {
            // The specific connect and timeout cases are caught before the general Exception, so
            // they keep their own statuses.
            call.respond(HttpStatusCode.BadGateway, mapOf("error" to "Cloud connection failed"))
        } catch (e: java.net.SocketTimeoutException) {
            call.respond(HttpStatusCode.GatewayTimeout, mapOf("error" to "Cloud request timeout"))
        } catch (e: Exception) {
            log.error("Cloud proxy failed: {}", e.message)
            call.respond(HttpStatusCode.BadGateway, mapOf("error" to "Cloud request failed"))
        }
    }
}

private data class ProxyResult(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
    val contentType: String?
)

private fun proxyRequest(url: String, method: String, body: String?, incomingHeaders: Headers): ProxyResult {
    val conn = URI(url).toURL().openConnection() as HttpURLConnection
    try {
        conn.requestMethod = if (method == "PATCH") "POST" else method // HttpURLConnection doesn't support PATCH
        // PATCH therefore reaches upstream as POST, carrying this override header.
        if (method == "PATCH") conn.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        conn.connectTimeout = PROXY_TIMEOUT
        conn.readTimeout = PROXY_TIMEOUT
        // Redirects are not followed, so a 3xx reply and its Location header go back to the caller
        // unchanged.
        conn.instanceFollowRedirects = false
        conn.doInput = true

        // These are set by HttpURLConnection itself from the URL and body, so forwarded copies are
        // dropped.
        val skipHeaders = setOf("host", "connection", "transfer-encoding", "content-length")
        incomingHeaders.forEach { name, values ->
            if (name.lowercase() !in skipHeaders) {
                values.forEach { v -> conn.addRequestProperty(name, v) }
            }
        }

        if (body != null && method in setOf("POST", "PUT", "PATCH")) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }

        val status = conn.responseCode
        // For error statuses the error stream is used when present, falling back to the normal
        // stream.
        val inputStream = if (status >= 400) conn.errorStream ?: conn.inputStream else conn.inputStream

        val responseBody = ByteArrayOutputStream().use { baos ->
            inputStream?.use { stream ->
                val buf = ByteArray(8192)
                var total = 0L
                var n: Int
                // Reading stops at end of stream or at the first chunk that would push the total
                // past MAX_BODY; that chunk is dropped, so at most 2 MiB is kept.
                while (stream.read(buf).also { n = it } != -1 && total + n <= MAX_BODY) {
                    baos.write(buf, 0, n)
                    total += n
                }
            }
            baos.toByteArray()
        }

        // Index 0 is the status line, whose key is null; stop when no more fields exist
        val responseHeaders = mutableMapOf<String, String>()
        var i = 0
        while (true) {
            val hName = conn.getHeaderFieldKey(i)
            val hValue = conn.getHeaderField(i) ?: break
            // If a header name repeats, the later value replaces the earlier one in the map.
            if (hName != null) responseHeaders[hName] = hValue
            i++
        }

        return ProxyResult(status, responseHeaders, responseBody, conn.contentType)
    } finally {
        // Runs on both return and exception, so the connection is released on every path.
        conn.disconnect()
    }
}

object CloudProxyRoutes {
    fun registerRoutes(route: Route) = route.cloudProxyRoutes()
}
