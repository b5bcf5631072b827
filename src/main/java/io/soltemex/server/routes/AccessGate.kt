/*
 * Mounts two route groups behind JWT or API-key authentication and supplies the host-access guard
 * their handlers can use. A caller runs the check first and sends the 403 refusal when it is
 * false, or hands a thrown error to the failure responder, which logs it and answers 500. All
 * alias names forward to those three methods. Query values come from a scan of the raw query
 * string that is percent-decoded here, so bytes that are not UTF-8 can still become text through a
 * fallback charset.
 */
package io.soltemex.server.routes

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.log
import io.ktor.server.auth.AuthenticationStrategy
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.authentication
import io.ktor.server.auth.principal
import io.ktor.server.request.queryString
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.soltemex.server.config.AUTH_APIKEY
import io.soltemex.server.config.AUTH_JWT
import io.soltemex.server.config.UserPrincipal
import io.soltemex.server.config.isDesktop
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException

/**
 * Audit and decision group, and the host-access guard (desktop or admin) of the host tools.
 *
 * The guard's callers name its three answers in several ways: the check ([isAuthorized],
 * [isAllowed]), the refusal ([rejectUnauthorized], [sendAuthChallenge], [denyAccess], [challenge],
 * [respondUnauthorized]) and the failure ([rejectWithError], [sendFailure], [handleFailure],
 * [respondError], [handleError]).
 */
object AccessGate {
    fun registerRoutes(route: Route) {
        // FirstSuccessful accepts the call once either the JWT or the API-key provider yields a
        // principal; routes added inside this block run only after that succeeds.
        route.authenticate(AUTH_JWT, AUTH_APIKEY, strategy = AuthenticationStrategy.FirstSuccessful) {
            auditRoutes()
            decisionRoutes()
        }
    }

    /** host 접근 판정 — 데스크톱이면 항상 허용, 아니면 principal roles 에 admin 이 있어야 허용. */
    fun isAuthorized(call: ApplicationCall): Boolean {
        // The desktop check comes first, so on desktop the principal and its roles are never read.
        if (isDesktop()) return true
        // The result is null when the principal is of another type, which also ends in denial; the
        // role match is exact, so "Admin" does not count.
        val principal = call.authentication.principal<UserPrincipal>()
        // A missing principal means access is denied.
        return principal?.roles?.contains("admin") == true
    }

    fun isAllowed(call: ApplicationCall): Boolean = isAuthorized(call)

    /** 403 with the host-access message. */
    suspend fun rejectUnauthorized(call: ApplicationCall) = call.respond(
        HttpStatusCode.Forbidden,
        ApiResponse.error<Unit>(ApiError("FORBIDDEN", "Host process access is available in the desktop app or to administrators"))
    )

    /**
     * Every alias answers exactly as rejectUnauthorized does, with 403 FORBIDDEN rather than 401,
     * whatever its name suggests.
     */
    suspend fun sendAuthChallenge(call: ApplicationCall) = rejectUnauthorized(call)
    suspend fun denyAccess(call: ApplicationCall) = rejectUnauthorized(call)
    suspend fun challenge(call: ApplicationCall) = rejectUnauthorized(call)
    suspend fun respondUnauthorized(call: ApplicationCall) = rejectUnauthorized(call)

    /** host 조회 실패 처리 — 취소는 다시 던지고, 그 외에는 로그 후 500 JSON 으로 응답한다. */
    suspend fun rejectWithError(call: ApplicationCall, e: Throwable) {
        // Cancellation has to keep propagating instead of turning into a 500 response.
        if (e is CancellationException) throw e
        // Logging comes before responding, so the full stack trace stays in the server log while
        // the client sees only the shortened text.
        call.application.log.error("[SYSTEM] host info failed", e)
        // The message, class name included, is cut to 300 characters.
        call.respond(
            HttpStatusCode.InternalServerError,
            ApiResponse.error<Unit>(ApiError("SYSTEM_ERROR", "${e::class.simpleName}: ${e.message ?: "failed"}".take(300)))
        )
    }

    suspend fun sendFailure(call: ApplicationCall, e: Throwable) = rejectWithError(call, e)
    suspend fun handleFailure(call: ApplicationCall, e: Throwable) = rejectWithError(call, e)
    suspend fun respondError(call: ApplicationCall, e: Throwable) = rejectWithError(call, e)
    suspend fun handleError(call: ApplicationCall, e: Throwable) = rejectWithError(call, e)

    /** The query value [name] of the call, read as [localQueryArg] reads it. */
    fun queryParam(call: ApplicationCall, name: String): String = call.localQueryArg(name)
}

/** 원본 쿼리 문자열에서 직접 값을 찾아 디코드하고, 없으면 Ktor 가 디코드한 값을 쓴다. */
fun ApplicationCall.localQueryArg(name: String): String {
    // Keys are compared undecoded and the first match wins. A bare key with no '=' yields "".
    val raw = request.queryString().split('&').firstNotNullOfOrNull { kv -> kv.takeIf { it.substringBefore('=') == name }?.substringAfter('=', "") }
    // The raw string is split on '&' before decoding, so "q=a%26b" yields "a&b", and an empty raw
    // match still wins: "q=&q=x" yields "". A key sent encoded, such as "a%20b=1" asked for as "a
    // b", misses this scan and is found through Ktor's decoded parameters.
    if (raw != null) return decodeLocalQueryValue(raw)
    // Reached only when no raw pair has exactly this key.
    return request.queryParameters[name] ?: ""
}

/** UTF-8 로 엄격히 디코드하고, 실패하면 지정 charset 또는 플랫폼 인코딩으로 되돌린다. */
fun decodeLocalQueryValue(raw: String, charset: Charset? = null): String {
    // Bytes are collected rather than chars so a character spread over several escapes, like
    // "%C3%A9", is rebuilt before any decoding.
    val buf = ByteArrayOutputStream()
    var i = 0
    // Plain characters go in as UTF-8 bytes so they decode together with escapes: "caf%C3%A9"
    // gives "café".
    while (i < raw.length) {
        val ch = raw[i]
        when {
            // '+' becomes a space as in form encoding, so a literal plus must arrive as "%2B".
            ch == '+' -> { buf.write(' '.code); i++ }
            // A '%' needs two hex digits after it, otherwise it is kept as-is, so "%ZZ" stays
            // "%ZZ".
            ch == '%' && i + 2 < raw.length && raw[i + 1].digitToIntOrNull(16) != null && raw[i + 2].digitToIntOrNull(16) != null -> {
                // Two hex digits become one byte from 0 to 255; "%2b" and "%2B" both give '+'.
                buf.write(raw.substring(i + 1, i + 3).toInt(16)); i += 3
            }
            else -> { buf.write(ch.toString().toByteArray(Charsets.UTF_8)); i++ }
        }
    }
    val bytes = buf.toByteArray()
    // With ISO-8859-1 passed as charset, the lone byte from "%E9" comes back as "é". Unknown or
    // unsupported property names are skipped instead of throwing.
    return try {
        // REPORT makes invalid UTF-8, such as a lone "%E9", throw instead of becoming a
        // replacement character.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    } catch (_: CharacterCodingException) {
        // Fallback order is the given charset, then native.encoding, then sun.jnu.encoding, then
        // the JVM default.
        if (charset != null) String(bytes, charset)
        else String(bytes, listOfNotNull(System.getProperty("native.encoding"), System.getProperty("sun.jnu.encoding"))
            .firstNotNullOfOrNull { runCatching { Charset.forName(it) }.getOrNull() }
            ?: Charset.defaultCharset())
    }
}
