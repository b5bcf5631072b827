/*
 * Turns a pair into one form-urlencoded entry, key=value, with both sides URL-encoded; for
 * example, "a b" to "c" gives "a%20b=c".
 */
package io.soltemex.server.routes

import io.ktor.http.encodeURLParameter

class TokenFormBodyEncoder : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence = encodeEntry(pair)

    fun encodeEntry(pair: Pair<String, String>): CharSequence = pair.let { (k, v) ->
        "${k.encodeURLParameter()}=${v.encodeURLParameter()}"
    }

    companion object {
        val instance: TokenFormBodyEncoder = TokenFormBodyEncoder()
    }
}
