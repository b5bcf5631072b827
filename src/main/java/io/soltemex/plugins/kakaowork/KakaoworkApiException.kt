/*
 * Unchecked exception carrying the HTTP status and raw response body.
 */
package io.soltemex.plugins.kakaowork

class KakaoworkApiException(val code: Int, val responseBody: String) :
    RuntimeException("Kakaowork API error $code: ${responseBody.take(500)}")
