package io.soltemex.server.routes

import io.ktor.http.encodeURLParameter

// form body의 key=value 한 쌍을 URL 인코딩
internal object FormBodyPairEncoder {
    /**
     * Key and value are encoded separately so '=' or '&' inside them cannot split the pair, e.g.
     * ("a b", "x&y") gives "a%20b=x%26y".
     */
    fun encodePair(pair: Pair<String, String>): CharSequence {
        val (k, v) = pair
        return k.encodeURLParameter() + "=" + v.encodeURLParameter()
    }
}
