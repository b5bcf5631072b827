package io.soltemex.server.routes

import io.ktor.server.application.call
import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.httpMethod
import io.ktor.server.request.queryString
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlin.reflect.typeOf

private val logger = LoggerFactory.getLogger("io.soltemex.server.routes.CloudProxyRoutes")

const val baseUrl = "https://www.soltemex.ai/api"

private const val timeoutMillis = 30_000  // 30초
private const val maxBodyBytes = 2 * 1024 * 1024L  // 2MB

/**
 * Register cloud proxy routes
 *
 * - Local raw passthrough: pass the request through to the cloud without touching headers/body
 *
 * Endpoints:
 * - /cloud/{path...} → baseUrl/{path...}
 */
fun Route.registerRoutes() {
    route("/cloud/{path...}") {
        handle {
            // call.parameters.getAll() → null if there is no path parameter
            val pathSegments = call.parameters.getAll("path")
            // With no path segments this becomes empty and the target is baseUrl followed by "/".
            val path = pathSegments?.joinToString("/") ?: ""
            val cloudUrl = "$baseUrl/$path"
            val method = call.request.httpMethod.value.uppercase()

            // Build URL with query string
            val queryString = call.request.queryString()
            val fullUrl = if (queryString.isNotBlank()) "$cloudUrl?$queryString" else cloudUrl

            try {
                // Pass the local request through unchanged (all headers + body)
                val body = if (method in setOf("POST", "PUT", "PATCH")) {
                    val charset = try {
                        call.request.contentCharset() ?: Charsets.UTF_8
                    } catch (e: BadContentTypeFormatException) {
                        // Report a malformed Content-Type together with the offending header value
                        val raw = call.request.headers[HttpHeaders.ContentType]
                        throw BadRequestException(
                            "Illegal Content-Type format: $raw", e
                        )
                    }
                    // Read the body as a channel (up to maxBodyBytes), then decode it with the declared charset
                    val ch = call.receiveNullable<ByteReadChannel>()
                        ?: throw CannotTransformContentToTypeException(
                            typeOf<ByteReadChannel>()
                        )
                    // Reading stops after maxBodyBytes + 1 bytes (2,097,153). If the channel is
                    // still open after that, more data was left, so the body is rejected as too
                    // large.
                    val text = ch.readRemaining(maxBodyBytes + 1).readText(charset = charset)
                    if (!ch.isClosedForRead) {
                        throw BadRequestException("Request body exceeds $maxBodyBytes bytes")
                    }
                    text
                } else null

                // HttpURLConnection blocks, so the call runs on the IO dispatcher.
                val cloudResponse = withContext(Dispatchers.IO) {
                    proxy(fullUrl, method, body, call.request.headers)
                }

                // Pass all cloud response headers through unchanged
                cloudResponse.headers.forEach { (key, value) ->
                    // Forward while excluding hop-by-hop headers + Content-Type (respondBytes sets it)
                    if (!key.equals("Transfer-Encoding", ignoreCase = true) &&
                        !key.equals("Content-Length", ignoreCase = true) &&
                        !key.equals("Connection", ignoreCase = true) &&
                        !key.equals("Content-Type", ignoreCase = true)
                    ) {
                        call.response.header(key, value)
                    }
                }

                // Pass the response bytes through unchanged
                val contentType = cloudResponse.contentType?.let {
                    // A Content-Type that cannot be parsed throws and is answered as 502. When the
                    // cloud sends none, JSON is assumed.
                    ContentType.parse(it)
                } ?: ContentType.Application.Json
                call.respondBytes(
                    bytes = cloudResponse.body,
                    contentType = contentType,
                    status = HttpStatusCode.fromValue(cloudResponse.statusCode)
                )

            } catch (e: Exception) {
                // Every failure lands here and is answered with 502, including a malformed
                // Content-Type or an oversized request body.
                logger.error("[CLOUD-PROXY] {} {} failed: {}", method, fullUrl, e.message)
                call.respondText(
                    """{"success":false,"error":{"code":"CLOUD_PROXY_FAILED","message":"${e.message?.replace("\"", "'")}"}}""",
                    ContentType.Application.Json,
                    HttpStatusCode.BadGateway
                )
            }
        }
    }
}

/**
 * HTTP proxy (using HttpURLConnection)
 *
 * Pass the local request unchanged: all headers (except Host/Connection/Transfer-Encoding/Content-Length) + method + body.
 */
private fun proxy(
    url: String,
    method: String,
    body: String?,
    requestHeaders: Headers
): ProxyResponse {
    val connection = URI(url).toURL().openConnection() as HttpURLConnection

    try {
        // PATCH: HttpURLConnection does not support it → POST + X-HTTP-Method-Override
        val effectiveMethod = when (method) {
            "PATCH" -> "POST"
            else -> method
        }
        connection.requestMethod = effectiveMethod

        // This checks the original method, not effectiveMethod, so the override header is sent
        // only for PATCH.
        if (method == "PATCH") {
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        }

        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis

        // Redirects are not followed, so a 3xx status and its Location header go back to the
        // caller unchanged.
        connection.instanceFollowRedirects = false
        connection.doInput = true

        // Pass the request through unchanged — forward all local headers (strip only Host / Connection / Transfer-Encoding / Content-Length)
        val skipHeaders = setOf("host", "connection", "transfer-encoding", "content-length")
        requestHeaders.forEach { name, values ->
            if (name.lowercase() !in skipHeaders) {
                // addRequestProperty keeps every value of a repeated header instead of replacing
                // earlier ones.
                for (v in values) connection.addRequestProperty(name, v)
            }
        }

        // Request body
        if (body != null && method in setOf("POST", "PUT", "PATCH")) {
            connection.doOutput = true
            connection.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
            }
        }

        // Reading responseCode sends the request. Every header and the body must be set before
        // this line.
        val statusCode = connection.responseCode

        // On 4xx/5xx fall back to inputStream when there is no error stream
        val responseStream = if (statusCode >= 400) {
            // errorStream can be null for an error status, and then inputStream is used instead.
            connection.errorStream ?: connection.inputStream
        } else {
            connection.inputStream
        }
        // Stream-read the body up to maxBodyBytes; anything beyond is dropped
        val bytes = ByteArrayOutputStream().use { baos ->
            responseStream?.use { input ->
                val buf = ByteArray(8192)
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n == -1) break
                    total += n
                    // The total is checked before the write, so the chunk that crosses the limit
                    // is dropped whole. The kept body is never larger than maxBodyBytes (2 * 1024
                    // * 1024 = 2,097,152 bytes).
                    if (total > maxBodyBytes) break
                    baos.write(buf, 0, n)
                }
            }
            baos.toByteArray()
        }

        val responseHeaders = mutableMapOf<String, String>()
        var i = 0
        while (true) {
            val key = connection.getHeaderFieldKey(i)
            // Index 0 holds the status line with a null key, so it is skipped. The loop ends at
            // the first index whose value is null.
            val value = connection.getHeaderField(i) ?: break
            if (key != null) responseHeaders[key] = value
            i++
        }

        return ProxyResponse(
            statusCode = statusCode,
            headers = responseHeaders,
            body = bytes,
            contentType = connection.contentType
        )
    } finally {
        // This runs on success and on failure, so the connection is released either way.
        connection.disconnect()
    }
}
