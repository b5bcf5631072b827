/*
 * Renders one map entry as key=value, with both the key and the value passed through the manager's
 * encodeForUrl.
 */
package io.soltemex.mcp

class FormatParam(private val manager: OAuthManager) : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(param: Map.Entry<String, String>): String =
        "${manager.encodeForUrl(param.key)}=${manager.encodeForUrl(param.value)}"
}
