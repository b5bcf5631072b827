package io.soltemex.plugins.lineworks

/**
 * LINE WORKS API 호출 실패. responseBody 는 LINE WORKS 의 원문 응답.
 */
class LineWorksApiException(
    val code: Int,
    val responseBody: String
) : RuntimeException("LINE WORKS API error $code: ${responseBody.take(500)}")
