/*
 * Maps exceptions thrown while handling a call to JSON error replies: BadRequestException and
 * unreadable bodies give 400, anything else gives 500 plus an error log. Each reply is an
 * ApiResponse failure with a code and message, the message in Korean when Accept-Language starts
 * with "ko".
 */
package io.soltemex.server.config

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.response.respond
import io.soltemex.server.dto.common.ApiError
import io.soltemex.server.dto.common.ApiResponse
import org.slf4j.LoggerFactory

/**
 * Status Pages Configuration
 *
 * Global exception and status handling for the application.
 */
/** Locale keyed off the `Accept-Language` header. */
private fun ApplicationCall.isKorean(): Boolean = request.headers["Accept-Language"]?.startsWith("ko") ?: false

private val log = LoggerFactory.getLogger("io.soltemex.server.config.StatusPages")

/**
 * Malformed requests answer 400, anything else thrown by a route 500, each as an [ApiResponse]
 * failure whose message follows the caller's language.
 */
private val statusPagesConfig: StatusPagesConfig.() -> Unit = {
    exception<BadRequestException> { call, cause ->
        val message = if (call.isKorean()) "잘못된 요청입니다" else "Bad request"
        // The exception's own message wins over the localized text, which is used only when that
        // message is null, so this reply may stay in English.
        call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("BAD_REQUEST", cause.message ?: message)))
    }
    exception<CannotTransformContentToTypeException> { call, _ ->
        val message = if (call.isKorean()) "요청 본문을 읽을 수 없습니다" else "Request body could not be read"
        call.respond(HttpStatusCode.BadRequest, ApiResponse.failure<Unit>(ApiError("INVALID_BODY", message)))
    }
    exception<Throwable> { call, cause ->
        log.error("Unhandled error on {}", call.request.local.uri, cause)
        val message = if (call.isKorean()) "서버 내부 오류" else "Internal server error"
        // StatusPages picks the closest matching handler, so this catches only what the two above
        // do not; the cause stays in the log and the caller sees just the generic text.
        call.respond(HttpStatusCode.InternalServerError, ApiResponse.failure<Unit>(ApiError("INTERNAL_ERROR", message)))
    }
}

fun Application.configureStatusPages() {
    install(StatusPages, statusPagesConfig)
}
