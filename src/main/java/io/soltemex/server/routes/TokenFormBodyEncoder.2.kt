package io.soltemex.server.routes

import io.ktor.http.encodeURLParameter

/**
 * token 요청 form body 의 key=value 한 쌍을 URL 인코딩.
 */
internal object TokenFormBodyEncoder : (Pair<String, String>) -> CharSequence {
    override fun invoke(param: Pair<String, String>): CharSequence {
        val key = TokenFormBodyEncoder.encodePair(param)
        return key
    }

    fun encodePair(param: Pair<String, String>): CharSequence {
        val (key, value) = param
        // Key and value are encoded separately, so ("a&b", "c=d") gives "a%26b=c%3Dd".
        val encoded = "${key.encodeURLParameter()}=${value.encodeURLParameter()}"
        return encoded
    }
}
